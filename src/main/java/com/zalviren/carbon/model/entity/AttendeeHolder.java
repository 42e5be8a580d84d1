/*
 * A Realm record that groups the attendees of one type under a string key that the caller builds.
 * The four-argument constructor sets the key and its owners, and the attendee list starts empty.
 */
package com.zalviren.carbon.model.entity;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Collection;

/**
 * A stored list of attendees of one kind (type) for an event's component.
 */
public class AttendeeHolder extends RealmObject {

    @PrimaryKey
    private String id;
    private int type;
    private long eventId;
    private long componentId;
    private RealmList<Attendee> attendeeList = new RealmList<>();

    public AttendeeHolder() {
    }

    public AttendeeHolder(String id, int type, long eventId, long componentId) {
        this.id = id;
        this.type = type;
        this.eventId = eventId;
        this.componentId = componentId;
    }

    public int getType() {
        return type;
    }

    public Collection<Attendee> getAttendeeList() {
        // A null list yields a new empty RealmList that is not attached to this holder, so
        // anything added to the result is not kept.
        return attendeeList != null ? attendeeList : new RealmList<>();
    }
}
