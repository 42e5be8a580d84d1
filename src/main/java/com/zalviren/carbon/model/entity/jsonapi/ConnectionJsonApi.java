/*
 * Maps a `connections` JSON:API resource between a source id and a target id, with a status
 * string, connection time, note, bookmark flag, a linked user and an events_together list of mini
 * events. Relationship getters give null for an absent user link and a new empty list for absent
 * events.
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

@JsonApi(type = "connections")
public class ConnectionJsonApi extends Resource {

    /**
     * Raw status string; no set of allowed values is enforced here.
     */
    @Json(name = "status")
    private String status;

    @Json(name = "source_id")
    private long sourceId;

    @Json(name = "target_id")
    private long targetId;

    @Json(name = "connected_at")
    private long connectedAt;

    @Json(name = "note")
    private String note;

    @Json(name = "is_bookmarked")
    private boolean isBookmarked;

    @Json(name = "user")
    private HasOne<UserJsonApi> user;

    @Json(name = "events_together")
    private HasMany<MiniEventJsonApi> eventsTogether;

    public String getStatus() {
        return status;
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getTargetId() {
        return targetId;
    }

    public long getConnectedAt() {
        return connectedAt;
    }

    public String getNote() {
        return note;
    }

    public boolean isBookmarked() {
        return isBookmarked;
    }

    /**
     * Null when the connection carries no user link.
     */
    @Nullable
    public UserJsonApi getUserJsonApi() {
        return user != null ? user.get() : null;
    }

    /**
     * Reads the events_together relationship; when it is absent a fresh empty list is returned on
     * every call.
     */
    public List<MiniEventJsonApi> getMiniEventJsonApiList() {
        return eventsTogether != null ? eventsTogether.get() : new ArrayList<>();
    }
}
