/*
 * Maps a session_conflicts resource with a component id, name, start time and end time, all
 * read-only after parsing. ErrorMetaJsonApi holds a list of these in an error's meta data.
 */
package com.zalviren.carbon.model.entity.jsonapi;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * A joined session whose time overlaps the one being joined.
 */
@JsonApi(type = "session_conflicts")
public class SessionConflictJsonApi extends Resource {

    @Json(name = "component_id")
    private long componentId;

    @Json(name = "name")
    private String name;

    @Json(name = "start_time")
    private long startTime;

    @Json(name = "end_time")
    private long endTime;

    public long getComponentId() {
        return componentId;
    }

    public String getName() {
        return name;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
