package com.zalviren.carbon.view.home.pages.chatkit.conversation;

import com.zalviren.carbon.model.chatkit.Conversation;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentPresenter;

public interface ConversationListPresenter extends BaseToolbarFragmentPresenter<ConversationListView> {

    /** Shows the user's conversations and keeps them current. */
    void executeConversationList();

    /** Opens the conversation with this user, started when there is none yet. */
    void openConversationWith(long participantId);

    /** As openConversationWith, in proposal mode when it is for a meeting. */
    void openConversationWith(long participantId, boolean isForMeeting);

    void deleteConversation(Conversation conversation);
}
