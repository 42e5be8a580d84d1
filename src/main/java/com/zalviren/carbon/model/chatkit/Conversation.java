/*
 * Firestore-mapped conversation holding member ids, member objects and an action map keyed by
 * member id, which ActionListener exposes. Callers fill in the name and unread count for display.
 * Identity rests on the document id alone.
 */
package com.zalviren.carbon.model.chatkit;

import com.google.firebase.firestore.PropertyName;
import com.zalviren.carbon.model.chatkit.entity.Action;
import com.zalviren.carbon.model.chatkit.entity.ActionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A one-on-one or group conversation document.
 */
public class Conversation implements ActionListener {

    private String id;
    /**
     * The lists and the map start empty, so a conversation built without those fields reads as
     * empty rather than null.
     */
    @PropertyName("member_ids")
    private List<Long> memberIds = new ArrayList<>();
    private List<ChatUser> members = new ArrayList<>();
    @PropertyName("action_map")
    private Map<String, Action> actionMap = new HashMap<>();
    /** Shown in the conversation list, not stored: the conversation's name and unread count. */
    private transient String name;
    private transient int unreadCount;

    public String getId() {
        return id;
    }

    public List<Long> getMemberIds() {
        return memberIds;
    }

    public List<ChatUser> getMembers() {
        return members;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    /** Conversations are the same when their ids are. */
    @Override
    public boolean equals(Object o) {
        // Equal only when both ids are set and match, so a conversation with a null id matches
        // nothing in equals-based lookups such as List.contains.
        return o instanceof Conversation && id != null && id.equals(((Conversation) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    /**
     * Hands out the live map, so changes made by callers change this conversation.
     */
    @Override
    public Map<String, Action> getActionMap() {
        return actionMap;
    }
}
