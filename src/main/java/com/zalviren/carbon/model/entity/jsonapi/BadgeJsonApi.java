/*
 * Maps a `badges` JSON:API resource that belongs to an event: a name, a color string and the
 * is_no_track flag. Primitive fields stay zero or false when their attribute is missing.
 */
package com.zalviren.carbon.model.entity.jsonapi;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "badges")
public class BadgeJsonApi extends Resource {

    @Json(name = "event_id")
    private long eventId;

    @Json(name = "name")
    private String name;

    @Json(name = "color")
    private String color;

    @Json(name = "is_no_track")
    private boolean isNoTrack;

    public long getEventId() {
        return eventId;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    public boolean isNoTrack() {
        return isNoTrack;
    }
}
