/*
 * Chat member mapped to and from Firestore. The empty constructor and setters let the mapper fill
 * it, with updated_at and is_online named through @PropertyName, while the four-argument
 * constructor builds one in code.
 */
package com.zalviren.carbon.model.chatkit;

import com.google.firebase.firestore.PropertyName;
import com.zalviren.carbon.model.chatkit.entity.Image;

/**
 * A chat member as stored in a conversation; id is the user's id as a string.
 */
public class ChatUser {

    private String id;
    private String uid;
    private String name;
    private Image avatar;
    @PropertyName("updated_at")
    private long updatedAt;
    @PropertyName("is_online")
    private boolean online;

    public ChatUser() {
    }

    /**
     * Wraps avatar in a new Image even when the URL is null, so the avatar object itself is never
     * null after this constructor.
     */
    public ChatUser(String id, String name, String avatar, boolean online) {
        this.id = id;
        this.name = name;
        this.avatar = new Image(avatar);
        this.online = online;
    }

    public String getId() {
        return id;
    }

    /**
     * Converts the numeric id to its decimal string to match getId's String, e.g. 42 becomes "42".
     */
    public void setId(long id) {
        this.id = String.valueOf(id);
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAvatar(Image avatar) {
        this.avatar = avatar;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }
}
