/*
 * A group chat message stored in Firestore. It is filled through its no-arg constructor and
 * setters, and PropertyName maps its fields to snake_case names. Equality and the hash come from
 * the id string alone.
 */
package com.zalviren.carbon.model.entity;

import com.google.firebase.firestore.PropertyName;

/**
 * A message of an event's group chat, stored in Firestore. Times are the chat clock's seconds; deletedAt is -1
 * while the message is not deleted.
 */
public class GroupChatMessage {

    /**
     * The id has no PropertyName and is set only through setId. While it is null, equals is false
     * against every message, itself included.
     */
    private String id;
    @PropertyName("chat_id")
    private String chatId;
    @PropertyName("attendee_id")
    private long attendeeId;
    private String text;
    @PropertyName("created_at")
    private long createdAt;
    @PropertyName("updated_at")
    private long updatedAt;
    @PropertyName("deleted_at")
    private long deletedAt = -1L;

    public GroupChatMessage() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public long getAttendeeId() {
        return attendeeId;
    }

    public void setAttendeeId(long attendeeId) {
        this.attendeeId = attendeeId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(long deletedAt) {
        this.deletedAt = deletedAt;
    }

    /**
     * Messages are the same when their ids are.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof GroupChatMessage && id != null && id.equals(((GroupChatMessage) o).id);
    }

    @Override
    public int hashCode() {
        // Matches equals: messages with the same id share a hash, and a null id hashes to 0.
        return id != null ? id.hashCode() : 0;
    }
}
