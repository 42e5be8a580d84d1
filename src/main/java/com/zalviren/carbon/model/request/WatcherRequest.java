/*
 * Request body pairing a string stream id with a long event id, sent as stream_id and event_id.
 */
package com.zalviren.carbon.model.request;

import com.google.gson.annotations.SerializedName;

public class WatcherRequest {
    @SerializedName("stream_id")
    private String streamId;
    @SerializedName("event_id")
    private long eventId;

    public WatcherRequest(String streamId, long eventId) {
        this.streamId = streamId;
        this.eventId = eventId;
    }
}
