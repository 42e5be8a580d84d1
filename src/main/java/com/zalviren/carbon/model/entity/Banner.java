package com.zalviren.carbon.model.entity;

/**
 * A promotion banner, optionally of an event.
 */
public class Banner {

    private long id;
    private String name;
    private Long eventId;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getEventId() {
        return eventId;
    }
}
