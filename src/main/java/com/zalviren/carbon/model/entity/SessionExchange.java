package com.zalviren.carbon.model.entity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * What the current user did with a session: joined it (isAttending), the reminder in seconds
 * before its start (0 for none), and the rating and review given.
 */
public class SessionExchange extends RealmObject {

    @PrimaryKey
    private long id;
    private long sessionId;
    private boolean isAttending;
    private int reminderTime;
    private int rating;
    private String review;
    private boolean isRatingAnonymous;

    public SessionExchange() {
    }

    public long getSessionId() {
        return sessionId;
    }

    public void setReminderTime(int reminderTime) {
        this.reminderTime = reminderTime;
    }

    public int getRating() {
        return rating;
    }

    public String getReview() {
        return review;
    }

    public boolean isRatingAnonymous() {
        return isRatingAnonymous;
    }
}
