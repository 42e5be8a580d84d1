package com.zalviren.carbon.model.entity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A comment an attendee wrote on a post, created at createdAt (epoch seconds).
 */
public class Comment extends RealmObject {

    @PrimaryKey
    private long id;
    private long postId;
    private long attendeeId;
    private String text;
    private long createdAt;

    public Comment() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setPostId(long postId) {
        this.postId = postId;
    }
}
