/*
 * Maps a `mini_attendees` resource: the component id, a parent type and parent id pair, the user
 * id and the user as a mini user relationship. Posts use this type for their liker list.
 */
package com.zalviren.carbon.model.entity.jsonapi;

import androidx.annotation.Nullable;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.HasOne;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "mini_attendees")
public class MiniAttendeeJsonApi extends Resource {

    @Json(name = "component_id")
    private long componentId;

    /**
     * Free-form string paired with parentId; no fixed set of values is checked here.
     */
    @Json(name = "parent_type")
    private String parentType;

    @Json(name = "parent_id")
    private long parentId;

    @Json(name = "user_id")
    private long userId;

    @Json(name = "user")
    private HasOne<MiniUserJsonApi> user;

    public long getComponentId() {
        return componentId;
    }

    public String getParentType() {
        return parentType;
    }

    public long getParentId() {
        return parentId;
    }

    public long getUserId() {
        return userId;
    }

    /**
     * Null when no user link is present, while userId is still read from its attribute.
     */
    @Nullable
    public MiniUserJsonApi getMiniUserJsonApi() {
        return user != null ? user.get() : null;
    }
}
