package com.zalviren.carbon.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * New times (epoch seconds) of a session whose reminder must be moved.
 */
public class SessionUpdate {

    private long id;
    @SerializedName("start_time")
    private long startTime;
    @SerializedName("end_time")
    private long endTime;

    public long getId() {
        return id;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
