/*
 * Maps a session_joins resource that carries only an attendee count, reached from
 * SessionExchangeJoinJsonApi's session_join link.
 */
package com.zalviren.carbon.model.entity.jsonapi;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "session_joins")
public class SessionJoinJsonApi extends Resource {

    @Json(name = "attendee_count")
    private long attendeeCount;

    public long getAttendeeCount() {
        return attendeeCount;
    }
}
