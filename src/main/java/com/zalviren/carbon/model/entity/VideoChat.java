package com.zalviren.carbon.model.entity;

/**
 * A one-to-one video chat the backend opened for a conversation.
 */
public class VideoChat {

    private long id;

    public long getId() {
        return id;
    }
}
