/*
 * Maps a questions resource: its text, anonymity flag, creation time and a to-one link to the
 * asking user. The getter resolves that user through the relationship.
 */
package com.zalviren.carbon.model.entity.jsonapi;

import androidx.annotation.Nullable;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.HasOne;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "questions")
public class QuestionJsonApi extends Resource {

    @Json(name = "text")
    private String text;

    @Json(name = "is_anonymous")
    private boolean isAnonymous;

    @Json(name = "created_at")
    private long createdAt;

    @Json(name = "user")
    private HasOne<QuestionUserJsonApi> user;

    public String getText() {
        return text;
    }

    public boolean isAnonymous() {
        return isAnonymous;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    @Nullable
    public QuestionUserJsonApi getQuestionUserJsonApi() {
        // Returns null when the relationship field is null; otherwise it returns whatever the
        // HasOne link yields.
        return user != null ? user.get() : null;
    }
}
