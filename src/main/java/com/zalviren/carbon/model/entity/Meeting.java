/*
 * Holds a meeting as a Realm object. It is built by fromJsonApi or edited through the setters for
 * id, name, the two user ids, note and conversation id. isResponded is marked @Ignore, so Realm
 * does not store it. @PropertyName maps it to "is_responded" under Firestore naming. Pending state
 * is read from the status string by isPending.
 */
package com.zalviren.carbon.model.entity;

import com.zalviren.carbon.model.entity.jsonapi.MeetingJsonApi;

import com.google.firebase.firestore.PropertyName;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.util.List;

/**
 * A meeting one user (sourceId) offered another (targetId): startTime in epoch seconds, duration
 * in minutes, timezone an IANA zone id.
 */
public class Meeting extends RealmObject {

    /**
     * idOf gives -1 when the resource id is missing or not numeric.
     */
    @PrimaryKey
    private long id;
    private String name;
    private long sourceId;
    private long targetId;
    private long startTime;
    private long duration;
    private String location;
    private String timezone;
    private String note;
    private String conversationId;
    /** "pending" while the one asked has not answered, then "accepted". */
    private String status;
    /** Set on a meeting message once the meeting was answered (FirestoreHelper.getMeetingResponsePath). */
    @Ignore
    @PropertyName("is_responded")
    private boolean isResponded;

    public Meeting() {
    }

    /**
     * Null in gives null out, so the list overload skips it. isResponded is never set here, so
     * meetings made this way report false.
     */
    public static Meeting fromJsonApi(MeetingJsonApi jsonApi) {
        if (jsonApi == null) return null;
        Meeting meeting = new Meeting();
        meeting.id = JsonApiIds.idOf(jsonApi);
        meeting.name = jsonApi.getName();
        meeting.sourceId = jsonApi.getSourceId();
        meeting.targetId = jsonApi.getTargetId();
        meeting.startTime = jsonApi.getStartTime();
        meeting.duration = jsonApi.getDuration();
        meeting.location = jsonApi.getLocation();
        meeting.timezone = jsonApi.getTimezone();
        meeting.note = jsonApi.getNote();
        meeting.conversationId = jsonApi.getConversationId();
        meeting.status = jsonApi.getStatus();
        return meeting;
    }

    /**
     * A null list gives an empty list, and null entries are left out.
     */
    public static List<Meeting> fromJsonApi(List<MeetingJsonApi> jsonApis) {
        return JsonApiIds.convert(jsonApis, (MeetingJsonApi jsonApi) -> fromJsonApi(jsonApi));
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSourceId() {
        return sourceId;
    }

    public void setSourceId(long sourceId) {
        this.sourceId = sourceId;
    }

    public long getTargetId() {
        return targetId;
    }

    public void setTargetId(long targetId) {
        this.targetId = targetId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDuration() {
        return duration;
    }

    public String getLocation() {
        return location;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getConversationId() {
        return conversationId;
    }

    /**
     * The literal is the receiver, so a null status gives false rather than throwing. Example:
     * "pending" gives true; "accepted" or any other value gives false.
     */
    public boolean isPending() {
        return "pending".equals(status);
    }

    public boolean isResponded() {
        return isResponded;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }
}
