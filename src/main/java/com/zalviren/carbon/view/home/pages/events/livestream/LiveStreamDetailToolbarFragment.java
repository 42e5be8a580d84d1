/*
 * The Builder hands the event id and live stream id to a new fragment, and willSaveVariables keeps
 * them across recreation. onViewCreated then asks the injected presenter for the stream. The
 * presenter answers through updateLiveStreamDetail, which stores the stream, fills the title,
 * shows the chat button only when the stream's chat is active and names the toolbar after the
 * stream's component. Until that answer arrives, the open button does nothing. The back arrow
 * hands the press to the activity.
 */
package com.zalviren.carbon.view.home.pages.events.livestream;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalviren.carbon.R;
import com.zalviren.carbon.view.event.groupchat.GroupChatActivity;
import com.zalviren.carbon.model.entity.LiveStream;
import com.zalviren.carbon.view.home.pages.events.landing.EventLandingFragment;
import com.drarerex.frame.model.VariableHolder;
import com.drarerex.frame.view.fragment.BaseFragment;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragment;

import java.util.List;

import javax.inject.Inject;

/**
 * A live stream's detail: its title and a button that opens the stream.
 */
public class LiveStreamDetailToolbarFragment extends BaseToolbarFragment<LiveStreamDetailToolbarView, LiveStreamDetailToolbarPresenter> implements LiveStreamDetailToolbarView {

    @Inject
    protected LiveStreamDetailToolbarPresenter presenter;

    /**
     * Both ids come from the Builder or from a restore, and they stay 0 when the Builder wasn't
     * given them.
     */
    private long eventId;
    private long liveStreamId;
    /**
     * Null until the presenter delivers the stream; the open button checks it before acting.
     */
    private LiveStream liveStream;
    private TextView textTitle;

    @Override
    protected int initLayoutId() {
        return R.layout.fragment_live_stream_detail_toolbar;
    }

    @Override
    protected LiveStreamDetailToolbarPresenter initPresenter() {
        return presenter;
    }

    @Override
    protected LiveStreamDetailToolbarView initBaseView() {
        return this;
    }

    @Override
    protected int initNavigationIconRes() {
        return R.drawable.ic_arrow_back;
    }

    @Override
    protected void initDagger() {
        super.initDagger();
        // Injected from the event landing's shared subcomponent, so presenter is non-null only
        // once this has run.
        EventLandingFragment.getEventLandingSubComponent().inject(this);
    }

    @Override
    public void onNavigationClick() {
        activityBackPress();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The views are looked up and their listeners set before the base setup runs.
        textTitle = view.findViewById(R.id.text_live_stream_title);
        view.findViewById(R.id.button_open_live_stream).setOnClickListener(v -> {
            if (liveStream != null) {
                presenter.openLiveStream(liveStream);
            }
        });
        // the component's chat (its stream's), where the stream enables it
        view.findViewById(R.id.button_live_stream_chat).setOnClickListener(v -> new GroupChatActivity.Builder()
                .componentId(liveStream.getComponentId()).liveStreamId(liveStream.getId()).start(requireActivity()));
        super.onViewCreated(view, savedInstanceState);

        // The last argument is true only on a fresh start and false when the system restores the
        // screen from saved state.
        presenter.fetchLiveStream(eventId, liveStreamId, savedInstanceState == null);
    }

    @Override
    public void updateLiveStreamDetail(LiveStream liveStream) {
        this.liveStream = liveStream;
        textTitle.setText(liveStream.getInteractorTitle());
        // The chat button is shown only for a stream whose chat is active; otherwise it is GONE
        // and takes no space.
        requireView().findViewById(R.id.button_live_stream_chat).setVisibility(liveStream.isChatActive() ? View.VISIBLE : View.GONE);
        // Without a component, the toolbar title is left as it was.
        if (liveStream.getComponent() != null) {
            setToolbarTitle(liveStream.getComponent().getName());
        }
    }

    protected void setIds(long eventId, long liveStreamId) {
        this.eventId = eventId;
        this.liveStreamId = liveStreamId;
    }

    /** What the builder set comes back when the system recreates this screen. */
    @Override
    protected List<VariableHolder> willSaveVariables() {
        List<VariableHolder> result = super.willSaveVariables();
        // Each holder carries the current value and a setter that casts the restored value back to
        // long.
        result.add(new VariableHolder(eventId, value -> eventId = (long) value));
        result.add(new VariableHolder(liveStreamId, value -> liveStreamId = (long) value));
        return result;
    }

    public static class Builder extends BaseFragment.CoreBuilder<Builder, LiveStreamDetailToolbarFragment> {

        private long eventId;
        private long liveStreamId;

        public Builder eventId(long eventId) {
            this.eventId = eventId;
            return this;
        }

        public Builder liveStreamId(long liveStreamId) {
            this.liveStreamId = liveStreamId;
            return this;
        }

        @Override
        protected Class<LiveStreamDetailToolbarFragment> initClass() {
            return LiveStreamDetailToolbarFragment.class;
        }

        @Override
        public LiveStreamDetailToolbarFragment build() {
            final LiveStreamDetailToolbarFragment result = super.build();
            // The ids are set on the fragment right after the base builder creates it.
            result.setIds(eventId, liveStreamId);
            return result;
        }
    }
}
