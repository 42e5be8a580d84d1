/*
 * Builds ChatUser objects from a bare id or from a server User. Each is stamped with updatedAt
 * from ChatHelper.getNowForChat, so it follows the current server clock offset. initCurrentUser
 * starts from the session's current user and sets online from network connectivity at call time.
 */
package com.zalviren.carbon.provider.helper;

import com.zalviren.carbon.model.chatkit.ChatUser;
import com.zalviren.carbon.model.chatkit.entity.Image;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.drarerex.frame.provider.utils.NetworkUtil;

public class ChatUserHelper {

    public static ChatUser fromId(long userId) {
        ChatUser user = new ChatUser();
        user.setId(userId);
        user.setUpdatedAt(ChatHelper.getNowForChat());
        // A user known only by id gets an Image with an empty URL instead of a null avatar.
        user.setAvatar(new Image(""));
        return user;
    }

    public static ChatUser fromUser(final User serverUser) {
        ChatUser chatUser = new ChatUser();
        chatUser.setId(serverUser.getId());
        chatUser.setUid(serverUser.getUid());
        chatUser.setName(serverUser.getFullName());
        chatUser.setAvatar(new Image(serverUser.getPictureUrl()));
        chatUser.setUpdatedAt(ChatHelper.getNowForChat());
        return chatUser;

    }

    public static ChatUser initCurrentUser() {
        ChatUser currentUser = fromUser(SessionManager.getCurrentUser());
        currentUser.setOnline(NetworkUtil.isConnected());
        return currentUser;
    }
}
