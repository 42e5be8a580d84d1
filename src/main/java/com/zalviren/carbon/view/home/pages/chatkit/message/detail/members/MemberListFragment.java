/*
 * Shows a conversation's members in the shared attendee-list layout, with a pluralised count as
 * the title. Dagger injects the presenter from a ChatSubComponent. That component is either
 * supplied through Builder or, when none was set, taken from ConversationListToolbarFragment.
 * onViewCreated chooses between content and empty state from whatever list the base class holds at
 * that moment.
 */
package com.zalviren.carbon.view.home.pages.chatkit.message.detail.members;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;

import com.zalviren.carbon.R;
import com.zalviren.carbon.dagger.controller.home.chat.ChatSubComponent;
import com.zalviren.carbon.model.entity.AttendeeItem;
import com.zalviren.carbon.view.home.pages.chatkit.conversation.ConversationListToolbarFragment;
import com.zalviren.carbon.view.home.pages.chatkit.message.detail.members.adapter.MemberListAdapter;
import com.zalviren.carbon.view.home.pages.events.attendeelist.base.BaseAttendeeListFragment;
import com.drarerex.frame.provider.helper.ResourceHelper;
import com.drarerex.frame.provider.utils.ListUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class MemberListFragment extends BaseAttendeeListFragment<AttendeeItem, MemberListAdapter, MemberListView, MemberListPresenter> implements MemberListView {
    // region View
    @BindView(R.id.text_title)
    protected TextView textTitle;
    // endregion

    // region Inject
    @Inject
    protected MemberListPresenter presenter;
    // endregion

    // region Member
    private ChatSubComponent chatSubComponent;

    @Override
    public List<AttendeeItem> getLastList() {
        // Returns an empty list instead of null, so callers such as MemberListPresenterImpl can
        // copy it without a null check.
        return attendeeList == null ? new ArrayList<AttendeeItem>() : attendeeList;
    }
    // endregion

    // region Lifecycle
    @Override
    protected void initDagger() {
        super.initDagger();

        // Injection needs the component first. Until this runs the presenter field is null, and
        // initPresenter returns that field.
        getChatSubComponent().inject(this);
    }

    @Override
    protected int initLayoutId() {
        return R.layout.fragment_participant_list;
    }
    // endregion

    // region Override
    @Override
    protected MemberListPresenter initPresenter() {
        return presenter;
    }

    @Override
    protected MemberListAdapter initRecyclerAdapter() {
        return new MemberListAdapter(timezone, attendeeList, itemClickListener, addClickListener);
    }

    @Override
    protected MemberListView initBaseView() {
        return this;
    }
    // endregion

    // region Getter/Setter
    private ChatSubComponent getChatSubComponent() {
        // Lazy lookup: a component set through Builder wins, and the static fallback is used only
        // when none was supplied.
        if (chatSubComponent == null) {
            chatSubComponent = ConversationListToolbarFragment.getChatSubComponent();
        }

        return chatSubComponent;
    }

    protected void setChatSubComponent(ChatSubComponent chatSubComponent) {
        this.chatSubComponent = chatSubComponent;
    }
    // endregion

    // region Lifecycle
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A null or empty list shows the no-data state and leaves the title untouched.
        if (ListUtils.isNotEmptyCollection(attendeeList)) {
            int attendeeSize = attendeeList.size();

            // The count serves as both the plural quantity and the format argument, so 3 members
            // selects the plural form and fills in 3.
            textTitle.setText(ResourceHelper.getQuantityString(R.plurals.conversation_detail_participant_title, attendeeSize, attendeeSize));

            onContentState();
        } else {
            onNoDataState();
        }
    }
    // endregion

    public static class Builder extends BaseAttendeeListFragment.Builder<AttendeeItem, Builder, MemberListFragment> {
        private ChatSubComponent chatSubComponent;

        public Builder chatSubComponent(ChatSubComponent chatSubComponent) {
            this.chatSubComponent = chatSubComponent;

            return this;
        }

        @Override
        protected Class<MemberListFragment> initClass() {
            return MemberListFragment.class;
        }

        @Override
        public MemberListFragment build() {
            // The component is stored on the built instance as a plain field after the base build
            // creates it, and getChatSubComponent then prefers it.
            MemberListFragment memberListFragment = super.build();

            memberListFragment.setChatSubComponent(chatSubComponent);

            return memberListFragment;
        }
    }
}
