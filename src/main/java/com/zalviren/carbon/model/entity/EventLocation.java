package com.zalviren.carbon.model.entity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Where and when an event takes place; times are epoch seconds, timezone an IANA zone id.
 */
public class EventLocation extends RealmObject {

    @PrimaryKey
    private long id;
    private String timezone;
    private Long startTime;
    private Long endTime;

    public EventLocation() {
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
