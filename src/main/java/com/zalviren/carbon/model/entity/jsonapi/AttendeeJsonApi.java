/*
 * Maps an `attendees` JSON:API resource: the component id and ban flag as attributes, plus user,
 * connection and badges relationships. The one-to-one getters return null when their link is
 * absent. The badge getter then returns a new empty list, so callers can iterate it without a null
 * check.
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

@JsonApi(type = "attendees")
public class AttendeeJsonApi extends Resource {

    @Json(name = "component_id")
    private long componentId;

    @Json(name = "is_banned")
    private boolean isBanned;

    @Json(name = "user")
    private HasOne<UserJsonApi> user;

    @Json(name = "connection")
    private HasOne<ConnectionJsonApi> connection;

    @Json(name = "badges")
    private HasMany<BadgeJsonApi> badges;

    public long getComponentId() {
        return componentId;
    }

    public boolean isBanned() {
        return isBanned;
    }

    /**
     * Null when the attendee carries no user link.
     */
    @Nullable
    public UserJsonApi getUserJsonApi() {
        return user != null ? user.get() : null;
    }

    @Nullable
    public ConnectionJsonApi getConnectionJsonApi() {
        return connection != null ? connection.get() : null;
    }

    /**
     * A new empty list is built on each call when the relationship is absent, so adding to it
     * changes nothing stored here.
     */
    public List<BadgeJsonApi> getBadgeJsonApiList() {
        return badges != null ? badges.get() : new ArrayList<>();
    }
}
