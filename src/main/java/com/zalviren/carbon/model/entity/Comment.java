/*
 * A Realm record of a post comment parsed from JSON:API. The list-taking fromJsonApi fills the
 * comment and collects its author. The public array form wraps it so a caller can get back that
 * single author.
 */
package com.zalviren.carbon.model.entity;

import com.zalviren.carbon.model.entity.jsonapi.CommentJsonApi;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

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

    /**
     * The comment; outUser[0] receives its author.
     */
    public static Comment fromJsonApi(CommentJsonApi jsonApi, User[] outUser) {
        List<User> users = new ArrayList<>();
        Comment comment = fromJsonApi(jsonApi, users);
        // Writes only when the caller passed a slot and an author was parsed; otherwise outUser[0]
        // keeps whatever it held before.
        if (outUser != null && outUser.length > 0 && !users.isEmpty()) outUser[0] = users.get(0);
        return comment;
    }

    static Comment fromJsonApi(CommentJsonApi jsonApi, List<User> users) {
        // Null input gives null, and no author is added to users in that case.
        if (jsonApi == null) return null;
        Comment comment = new Comment();
        comment.id = JsonApiIds.idOf(jsonApi);
        comment.postId = jsonApi.getPostId();
        comment.attendeeId = jsonApi.getAttendeeId();
        comment.text = jsonApi.getText();
        comment.createdAt = jsonApi.getCreatedAt();
        User author = User.fromJsonApi(jsonApi.getMiniUserJsonApi());
        // An author that parses to null is skipped, so users may stay empty and the array form
        // then leaves its slot untouched.
        if (author != null) users.add(author);
        return comment;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setPostId(long postId) {
        this.postId = postId;
    }
}
