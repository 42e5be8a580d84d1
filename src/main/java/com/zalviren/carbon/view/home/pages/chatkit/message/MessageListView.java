/*
 * Callbacks the message list presenter uses to drive the screen: the conversation and its title,
 * the message rows, the typing label and confirmation that the conversation was reported.
 */
package com.zalviren.carbon.view.home.pages.chatkit.message;

import com.zalviren.carbon.model.chatkit.Conversation;
import com.zalviren.carbon.model.chatkit.Message;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentView;

import java.util.ArrayList;

public interface MessageListView extends BaseToolbarFragmentView {

    void setConversation(Conversation conversation, String conversationName);

    /** The messages, oldest first. */
    void fillMessageList(ArrayList<Message> messageList);

    void showTyping(boolean isTyping);

    void showReported();
}
