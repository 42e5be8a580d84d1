/*
 * Maps an `event_locations` resource: a timezone name with start and end times.
 */
package com.zalviren.carbon.model.entity.jsonapi;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "event_locations")
public class EventLocationJsonApi extends Resource {

    @Json(name = "timezone")
    private String timezone;

    /**
     * Boxed Long, so a missing time stays null instead of reading as zero.
     */
    @Json(name = "start_time")
    private Long startTime;

    @Json(name = "end_time")
    private Long endTime;

    public String getTimezone() {
        return timezone;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }
}
