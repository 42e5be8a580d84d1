package com.zalviren.carbon.model.entity;

/**
 * A message the backend sends for the user: a title and a body.
 */
public class RetMessage {

    private String title;
    private String body;

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }
}
