/*
 * Maps a sessions resource: schedule, stream settings, attendance and rating figures, switches for
 * chat, polling and Q&A, and a to-many link to its tracks. All attributes are read-only after
 * parsing, and the tracks getter resolves the relationship into TrackJsonApi objects.
 */
package com.zalviren.carbon.model.entity.jsonapi;

import com.squareup.moshi.Json;

import java.util.ArrayList;
import java.util.List;

import moe.banana.jsonapi2.HasMany;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "sessions")
public class SessionJsonApi extends Resource {

    @Json(name = "component_id")
    private long componentId;

    @Json(name = "name")
    private String name;

    /**
     * startTime and endTime are longs copied as sent; nothing here checks that the end comes after
     * the start.
     */
    @Json(name = "start_time")
    private long startTime;

    @Json(name = "end_time")
    private long endTime;

    @Json(name = "is_stream_enabled")
    private boolean isStreamEnabled;

    @Json(name = "stream_url")
    private String streamUrl;

    @Json(name = "attendee_count")
    private long attendeeCount;

    /**
     * averageRating and ratingCount match the fields of BaseRateJsonApi but are kept here as the
     * session's own attributes.
     */
    @Json(name = "average_rating")
    private double averageRating;

    @Json(name = "rating_count")
    private long ratingCount;

    /**
     * Switches with the same names also arrive in SessionDetailRealtime from the Realtime
     * Database.
     */
    @Json(name = "is_chat_enabled")
    private boolean isChatEnabled;

    @Json(name = "is_polling_enabled")
    private boolean isPollingEnabled;

    @Json(name = "is_qa_enabled")
    private boolean isQaEnabled;

    @Json(name = "tracks")
    private HasMany<TrackJsonApi> tracks;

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

    public boolean isStreamEnabled() {
        return isStreamEnabled;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public long getAttendeeCount() {
        return attendeeCount;
    }

    public double getAverageRating() {
        return averageRating;
    }

    public long getRatingCount() {
        return ratingCount;
    }

    public boolean isChatEnabled() {
        return isChatEnabled;
    }

    public boolean isPollingEnabled() {
        return isPollingEnabled;
    }

    public boolean isQaEnabled() {
        return isQaEnabled;
    }

    public List<TrackJsonApi> getTrackJsonApiList() {
        // Returns a fresh empty list when the tracks field is null, so callers need no null check.
        return tracks != null ? tracks.get() : new ArrayList<>();
    }
}
