package com.zalviren.carbon.model.entity;

import com.zalviren.carbon.model.entity.jsonapi.SessionExchangeJsonApi;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.List;

/**
 * What the current user did with a session: joined it (isAttending), the reminder in seconds
 * before its start (0 for none), the rating and review given, and a private note.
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
    private String note;

    public SessionExchange() {
    }

    /**
     * Also takes the exchanges answered to a join (SessionExchangeJoinJsonApi) or a rating
     * (SessionExchangeRateJsonApi).
     */
    public static SessionExchange fromJsonApi(SessionExchangeJsonApi jsonApi) {
        if (jsonApi == null) return null;
        SessionExchange exchange = new SessionExchange();
        exchange.id = JsonApiIds.idOf(jsonApi);
        exchange.sessionId = jsonApi.getSessionId();
        exchange.isAttending = jsonApi.isAttending();
        exchange.reminderTime = jsonApi.getReminderTime();
        exchange.rating = jsonApi.getRating();
        exchange.review = jsonApi.getReview();
        exchange.isRatingAnonymous = jsonApi.isRatingAnonymous();
        exchange.note = jsonApi.getNote();
        return exchange;
    }

    public static List<SessionExchange> fromJsonApi(List<SessionExchangeJsonApi> jsonApis) {
        return JsonApiIds.convert(jsonApis, (SessionExchangeJsonApi jsonApi) -> fromJsonApi(jsonApi));
    }

    public long getSessionId() {
        return sessionId;
    }

    public boolean isAttending() {
        return isAttending;
    }

    public int getReminderTime() {
        return reminderTime;
    }

    public void setReminderTime(int reminderTime) {
        this.reminderTime = reminderTime;
    }

    public String getNote() {
        return note;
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
