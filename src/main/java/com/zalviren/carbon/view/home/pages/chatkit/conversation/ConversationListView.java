package com.zalviren.carbon.view.home.pages.chatkit.conversation;

import com.zalviren.carbon.model.chatkit.Conversation;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentView;

import java.util.ArrayList;

public interface ConversationListView extends BaseToolbarFragmentView {

    void fillConversationList(ArrayList<Conversation> conversationList);

    void openMessages(String conversationId);
}
