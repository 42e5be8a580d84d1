package com.zalviren.carbon.model.chatkit.entity;

/**
 * A voice recording attached to a chat message; duration in seconds.
 */
public class Voice {

    private String url;
    private int duration;

    public Voice() {
    }

    public Voice(String url, int duration) {
        this.url = url;
        this.duration = duration;
    }
}
