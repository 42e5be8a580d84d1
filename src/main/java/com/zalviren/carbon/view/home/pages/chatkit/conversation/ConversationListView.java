package com.zalviren.carbon.view.home.pages.chatkit.conversation;

import com.zalviren.carbon.model.chatkit.Conversation;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentView;

import java.util.ArrayList;

public interface ConversationListView extends BaseToolbarFragmentView {

    void fillConversationList(ArrayList<Conversation> conversationList);

    void openMessages(String conversationId);

    /** Opens the conversation, in proposal mode when it is for a meeting. */
    void openMessages(String conversationId, boolean isForMeeting);
}
