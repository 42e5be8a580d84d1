package com.zalviren.carbon.model.chatkit.entity;

/**
 * An image attached to a chat message, or a chat user's avatar.
 */
public class Image {

    private String url;

    public Image() {
    }

    public Image(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
