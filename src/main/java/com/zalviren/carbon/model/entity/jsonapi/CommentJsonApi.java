/*
 * Maps a `comments` JSON:API resource: the post and attendee ids it belongs to, its text, its
 * creation time and the commenting user as a mini user relationship.
 */
package com.zalviren.carbon.model.entity.jsonapi;

import androidx.annotation.Nullable;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.HasOne;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "comments")
public class CommentJsonApi extends Resource {

    @Json(name = "post_id")
    private long postId;

    @Json(name = "attendee_id")
    private long attendeeId;

    @Json(name = "text")
    private String text;

    @Json(name = "created_at")
    private long createdAt;

    @Json(name = "user")
    private HasOne<MiniUserJsonApi> user;

    public long getPostId() {
        return postId;
    }

    public long getAttendeeId() {
        return attendeeId;
    }

    public String getText() {
        return text;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * Null when the comment has no user link; the attendee id is still read from the attribute.
     */
    @Nullable
    public MiniUserJsonApi getMiniUserJsonApi() {
        return user != null ? user.get() : null;
    }
}
