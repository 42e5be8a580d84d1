/*
 * Maps a `posts` JSON:API resource of a component: author attendee id, text, picture URL, creation
 * time, like and comment counts, the author as a mini user, and comments and liker attendees as
 * has-many relationships. The list getters return a new empty list when their relationship is
 * absent.
 */
package com.zalviren.carbon.model.entity.jsonapi;

import androidx.annotation.Nullable;

import com.squareup.moshi.Json;

import java.util.ArrayList;
import java.util.List;

import moe.banana.jsonapi2.HasMany;
import moe.banana.jsonapi2.HasOne;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "posts")
public class PostJsonApi extends Resource {

    @Json(name = "component_id")
    private long componentId;

    @Json(name = "attendee_id")
    private long attendeeId;

    @Json(name = "text")
    private String text;

    @Json(name = "picture_url")
    private String pictureUrl;

    @Json(name = "created_at")
    private long createdAt;

    /**
     * Counts as the API reports them; they are read apart from the comments and liker lists, and
     * nothing here keeps them equal to those list sizes.
     */
    @Json(name = "like_count")
    private long likeCount;

    @Json(name = "comment_count")
    private long commentCount;

    @Json(name = "user")
    private HasOne<MiniUserJsonApi> user;

    @Json(name = "comments")
    private HasMany<CommentJsonApi> comments;

    @Json(name = "liker_attendees")
    private HasMany<MiniAttendeeJsonApi> likerAttendees;

    public long getComponentId() {
        return componentId;
    }

    public long getAttendeeId() {
        return attendeeId;
    }

    public String getText() {
        return text;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getLikeCount() {
        return likeCount;
    }

    public long getCommentCount() {
        return commentCount;
    }

    /**
     * Null when the post has no user link.
     */
    @Nullable
    public MiniUserJsonApi getMiniUserJsonApi() {
        return user != null ? user.get() : null;
    }

    /**
     * Resolves the comments relationship to CommentJsonApi resources, each with its own mini user
     * link.
     */
    public List<CommentJsonApi> getCommentJsonApiList() {
        return comments != null ? comments.get() : new ArrayList<>();
    }

    /**
     * Resolves liker_attendees to MiniAttendeeJsonApi resources, one per liker.
     */
    public List<MiniAttendeeJsonApi> getMiniAttendeeJsonApiList() {
        return likerAttendees != null ? likerAttendees.get() : new ArrayList<>();
    }
}
