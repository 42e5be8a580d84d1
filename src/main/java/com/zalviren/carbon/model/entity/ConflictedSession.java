package com.zalviren.carbon.model.entity;

/**
 * A session the user already joined that overlaps one they try to join. Times are epoch seconds.
 */
public class ConflictedSession {

    private long id;
    private String name;
    private long startTime;
    private long endTime;
}
