/*
 * View holder for a session row, with its views annotated for ButterKnife binding by id.
 * setDateVisibility shows or removes the date line, and getSwipeView hands swipe lookup to
 * SwipeViewHelper.
 */
package com.zalviren.carbon.view.home.pages.events.session.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.BindView;

import com.zalviren.carbon.R;
import com.drarerex.frame.provider.adapter.viewholder.BaseRecyclerViewHolder;
import com.drarerex.frame.provider.widget.swipe.SwipeViewHelper;

public class SessionViewHolder extends BaseRecyclerViewHolder {

    @BindView(R.id.text_session_date)
    public TextView textSessionDate;
    @BindView(R.id.text_session_time)
    public TextView textSessionTime;
    @BindView(R.id.text_session_name)
    public TextView textSessionName;
    @BindView(R.id.text_session_join)
    public TextView textSessionJoin;
    @BindView(R.id.text_join_live_stream)
    public TextView textJoinLiveStream;
    @BindView(R.id.text_view_recording)
    public TextView textViewRecording;
    @BindView(R.id.view_tag_virtual)
    public View viewTagVirtual;

    public SessionViewHolder(View view) {
        super(view);
    }

    /**
     * GONE, not INVISIBLE, takes the date out of layout, so a row without it collapses.
     */
    public void setDateVisibility(boolean visible) {
        textSessionDate.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public View getSwipeView() {
        return SwipeViewHelper.getSwipeView(this);
    }
}
