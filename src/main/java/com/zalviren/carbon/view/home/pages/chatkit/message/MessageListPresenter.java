package com.zalviren.carbon.view.home.pages.chatkit.message;

import android.net.Uri;

import com.zalviren.carbon.model.chatkit.Message;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentPresenter;

public interface MessageListPresenter extends BaseToolbarFragmentPresenter<MessageListView> {

    /** Shows the conversation's messages created after minCreatedAt and keeps them current. */
    void executeMessageList(String conversationId, long minCreatedAt);

    void loadMore();

    boolean sendText(String text);

    /** Uploads the picked image (type 2) or video (type 5) and sends it. */
    void sendAttachment(Uri uri, int type);

    void updateTypingStatus(boolean isTyping);

    void deleteMessage(Message message);

    void reportConversation();

    /** Asks the backend for a video call with the conversation's members; it tells them. */
    void requestVideoChat();

    /** Offers the other member a meeting (the proposal mode); its message joins the conversation. */
    void proposeMeeting(String name, long startTime, long duration, String location, String timezone);

    /** Answers the meeting of the message (MeetingHelper.ANSWER_*) and marks the message answered. */
    void answerMeeting(Message message, int answer);
}
