/*
 * Maps a tracks resource of a component with a name and an is_no_track flag. SessionJsonApi lists
 * these through its tracks relationship.
 */
package com.zalviren.carbon.model.entity.jsonapi;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "tracks")
public class TrackJsonApi extends Resource {

    @Json(name = "component_id")
    private long componentId;

    @Json(name = "name")
    private String name;

    @Json(name = "is_no_track")
    private boolean isNoTrack;

    public long getComponentId() {
        return componentId;
    }

    public String getName() {
        return name;
    }

    public boolean isNoTrack() {
        return isNoTrack;
    }
}
