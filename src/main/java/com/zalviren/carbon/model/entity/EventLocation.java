/*
 * A Realm record of one event location parsed from JSON:API; Event.getEventLocation hands out the
 * first location of an event.
 */
package com.zalviren.carbon.model.entity;

import com.zalviren.carbon.model.entity.jsonapi.EventLocationJsonApi;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Where and when an event takes place; times are epoch seconds, timezone an IANA zone id.
 */
public class EventLocation extends RealmObject {

    @PrimaryKey
    private long id;
    private String timezone;
    /**
     * The start and end times are boxed Longs, so either may be null, and callers that unbox them
     * must check for null first.
     */
    @SerializedName("start_time")
    private Long startTime;
    @SerializedName("end_time")
    private Long endTime;

    public EventLocation() {
    }

    static EventLocation fromJsonApi(EventLocationJsonApi jsonApi) {
        EventLocation location = new EventLocation();
        location.id = JsonApiIds.idOf(jsonApi);
        location.timezone = jsonApi.getTimezone();
        location.startTime = jsonApi.getStartTime();
        location.endTime = jsonApi.getEndTime();
        return location;
    }

    public String getTimezone() {
        return timezone;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }
}
