/*
 * Request body describing a meeting offer to one target inside a conversation, filled field by
 * field through setters. Gson writes targetId, conversationId and startTime in snake_case and the
 * rest under their field names, and by default leaves out unset strings.
 */
package com.zalviren.carbon.model.request;

import com.google.gson.annotations.SerializedName;

public class MeetingOfferRequest {
    @SerializedName("target_id")
    private long targetId;
    @SerializedName("conversation_id")
    private String conversationId;
    private String name;
    @SerializedName("start_time")
    private long startTime;
    /**
     * duration and startTime are plain longs, so unset ones are sent as 0.
     */
    private long duration;
    private String location;
    private String timezone;

    public void setTargetId(long targetId) {
        this.targetId = targetId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }
}
