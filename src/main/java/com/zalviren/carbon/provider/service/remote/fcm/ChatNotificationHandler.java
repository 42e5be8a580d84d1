/*
 * Turns the extras that a chat push opened the app with into fixed fields. fromBundle is the only
 * way to build one: it reads every value once through NotificationBundle, so later changes to the
 * bundle do not reach the getters.
 */
package com.zalviren.carbon.provider.service.remote.fcm;

import android.os.Bundle;

import androidx.annotation.Nullable;

/**
 * A chat message's push: the conversation to open, or the 1:1 video call to join in it.
 */
public class ChatNotificationHandler {

    static final String KEY_CONVERSATION_ID = "conversation_id";
    static final String KEY_VIDEO_CHAT_ID = "video_chat_id";

    private final String conversationId;
    private final String title;
    private final String body;
    private final int type;
    private final long videoChatId;

    private ChatNotificationHandler(String conversationId, String title, String body, int type, long videoChatId) {
        this.conversationId = conversationId;
        this.title = title;
        this.body = body;
        this.type = type;
        this.videoChatId = videoChatId;
    }

    @Nullable
    public static ChatNotificationHandler fromBundle(@Nullable Bundle bundle) {
        // A null bundle or one without conversation_id is not a chat push, and null is returned;
        // any stored value counts, since getString turns it into text.
        String conversationId = bundle != null ? NotificationBundle.getString(bundle, KEY_CONVERSATION_ID) : null;
        if (conversationId == null) {
            return null;
        }
        // Title and body stay null when absent. Type and video call id go through getLong, so a
        // missing or non-numeric value gives -1, and " 42 " gives 42 after trimming; type is that
        // long cast to int.
        return new ChatNotificationHandler(conversationId, NotificationBundle.getString(bundle, FMS.KEY_TITLE),
                NotificationBundle.getString(bundle, FMS.KEY_BODY), NotificationBundle.getType(bundle),
                NotificationBundle.getLong(bundle, KEY_VIDEO_CHAT_ID));
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public int getType() {
        return type;
    }

    /** The call of a call's push, -1 for a message's. */
    public long getVideoChatId() {
        return videoChatId;
    }
}
