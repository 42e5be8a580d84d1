/*
 * Maps a session_exchanges resource whose attributes the join and rate subclasses inherit, each
 * adding one link. Every field is private with only a getter, so values come solely from parsing.
 */
package com.zalviren.carbon.model.entity.jsonapi;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * The user's own data for a session: joined, reminder, rating, note.
 */
@JsonApi(type = "session_exchanges")
public class SessionExchangeJsonApi extends Resource {

    @Json(name = "session_id")
    private long sessionId;

    @Json(name = "is_attending")
    private boolean isAttending;

    /**
     * Because reminderTime and rating are primitive, they read 0 when never set, and a caller
     * cannot tell that apart from a sent 0.
     */
    @Json(name = "reminder_time")
    private int reminderTime;

    @Json(name = "rating")
    private int rating;

    @Json(name = "review")
    private String review;

    @Json(name = "is_rating_anonymous")
    private boolean isRatingAnonymous;

    @Json(name = "note")
    private String note;

    public long getSessionId() {
        return sessionId;
    }

    public boolean isAttending() {
        return isAttending;
    }

    public int getReminderTime() {
        return reminderTime;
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

    public String getNote() {
        return note;
    }
}
