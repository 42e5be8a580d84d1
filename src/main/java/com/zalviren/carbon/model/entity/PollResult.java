package com.zalviren.carbon.model.entity;

/**
 * The votes one option of a poll got, as the Realtime Database holds them.
 */
public class PollResult {

    private long id;
    private long count;

    public PollResult() {
    }
}
