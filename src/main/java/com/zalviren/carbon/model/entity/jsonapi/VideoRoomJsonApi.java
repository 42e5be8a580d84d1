/*
 * Maps a video_rooms resource of a component with its name and description. The three fields are
 * set only by parsing and are read through getters.
 */
package com.zalviren.carbon.model.entity.jsonapi;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "video_rooms")
public class VideoRoomJsonApi extends Resource {

    @Json(name = "component_id")
    private long componentId;

    @Json(name = "name")
    private String name;

    @Json(name = "description")
    private String description;

    public long getComponentId() {
        return componentId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
