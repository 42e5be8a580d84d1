/*
 * Firestore-mapped chat message. The empty constructor and setters let the mapper fill it,
 * @PropertyName names the snake_case keys, and the three-argument constructor starts a text
 * message in code. Besides content and sender, it carries three lists of member ids for
 * not-deleted, not-received and not-read state. It also carries an action map keyed by member id,
 * exposed through ActionListener.
 */
package com.zalviren.carbon.model.chatkit;

import com.google.firebase.firestore.PropertyName;
import com.zalviren.carbon.model.chatkit.entity.Action;
import com.zalviren.carbon.model.chatkit.entity.ActionListener;
import com.zalviren.carbon.model.chatkit.entity.Image;
import com.zalviren.carbon.model.chatkit.entity.Voice;
import com.zalviren.carbon.model.entity.Meeting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A chat message document: text, or one attachment (image, voice, meeting). Times are the chat
 * clock's milliseconds; the id is "<senderId>_<createdAt>".
 */
public class Message implements ActionListener {

    private String id;
    @PropertyName("sender_id")
    private long senderId;
    /**
     * Set only through setType; both constructors leave it at 0.
     */
    private int type;
    private String text;
    private ChatUser user;
    private Image image;
    private Voice voice;
    private Meeting meeting;
    /** The 1:1 video call a call message opens, 0 for other messages. */
    @PropertyName("video_chat_id")
    private long videoChatId;
    @PropertyName("created_at")
    private long createdAt;
    @PropertyName("updated_at")
    private long updatedAt;
    /**
     * The id lists and the action map start empty, so a message built without them reads as empty,
     * not null; the setters can still replace them with null.
     */
    @PropertyName("not_deleted_list")
    private ArrayList<Long> notDeletedList = new ArrayList<>();
    @PropertyName("not_received_ids")
    private ArrayList<Long> notReceivedIds = new ArrayList<>();
    @PropertyName("not_read_ids")
    private ArrayList<Long> notReadIds = new ArrayList<>();
    @PropertyName("action_map")
    private Map<String, Action> actionMap = new HashMap<>();

    public Message() {
    }

    /**
     * Sets only id, user and text; type, senderId and both times stay 0, and image, voice and
     * meeting stay null until set.
     */
    public Message(String id, ChatUser user, String text) {
        this.id = id;
        this.user = user;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    /**
     * Stores the id as given and never checks it against senderId and createdAt, so callers must
     * keep them in step, e.g. senderId 17 and createdAt 1000 give "17_1000".
     */
    public void setId(String id) {
        this.id = id;
    }

    public long getSenderId() {
        return senderId;
    }

    public void setSenderId(long senderId) {
        this.senderId = senderId;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public ChatUser getUser() {
        return user;
    }

    public Image getImage() {
        return image;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getCreatedAtLong() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Returns the live list, so adding or removing ids changes this message directly.
     */
    public ArrayList<Long> getNotDeletedList() {
        return notDeletedList;
    }

    public void setNotDeletedList(ArrayList<Long> notDeletedList) {
        this.notDeletedList = notDeletedList;
    }

    public void setNotReceivedIds(ArrayList<Long> notReceivedIds) {
        this.notReceivedIds = notReceivedIds;
    }

    public ArrayList<Long> getNotReadIds() {
        return notReadIds;
    }

    public void setNotReadIds(ArrayList<Long> notReadIds) {
        this.notReadIds = notReadIds;
    }

    public void setUser(ChatUser user) {
        this.user = user;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public Voice getVoice() {
        return voice;
    }

    public void setVoice(Voice voice) {
        this.voice = voice;
    }

    public Meeting getMeeting() {
        return meeting;
    }

    public void setMeeting(Meeting meeting) {
        this.meeting = meeting;
    }

    public long getVideoChatId() {
        return videoChatId;
    }

    /**
     * Live map, as with the id lists: callers edit it in place.
     */
    @Override
    public Map<String, Action> getActionMap() {
        return actionMap;
    }
}
