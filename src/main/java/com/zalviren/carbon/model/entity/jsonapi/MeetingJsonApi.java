/*
 * Maps a `meetings` JSON:API resource between a source id and a target id: name, start time,
 * duration, location, timezone, note, status and the id of a linked conversation. It has no
 * relationships; every value is a plain attribute.
 */
package com.zalviren.carbon.model.entity.jsonapi;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "meetings")
public class MeetingJsonApi extends Resource {

    @Json(name = "name")
    private String name;

    @Json(name = "source_id")
    private long sourceId;

    @Json(name = "target_id")
    private long targetId;

    /**
     * Primitive long, so a missing start time reads as zero.
     */
    @Json(name = "start_time")
    private long startTime;

    @Json(name = "duration")
    private long duration;

    @Json(name = "location")
    private String location;

    /**
     * Timezone name kept apart from startTime; combining the two is left to callers.
     */
    @Json(name = "timezone")
    private String timezone;

    @Json(name = "note")
    private String note;

    /**
     * A string id, unlike the numeric source and target ids.
     */
    @Json(name = "conversation_id")
    private String conversationId;

    /**
     * Raw status string; no allowed values are checked here.
     */
    @Json(name = "status")
    private String status;

    public String getName() {
        return name;
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getTargetId() {
        return targetId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDuration() {
        return duration;
    }

    public String getLocation() {
        return location;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getNote() {
        return note;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getStatus() {
        return status;
    }
}
