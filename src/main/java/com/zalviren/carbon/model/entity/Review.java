package com.zalviren.carbon.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * The user's feedback about the app or an event: positive or not, with an optional text, what
 * asked for it (triggerType) and when it was given (submitTime).
 */
public class Review {

    private final boolean positive;
    @SerializedName("event_id")
    private Long eventId;
    @SerializedName("user_id")
    private long userId;
    private String feedback;
    @SerializedName("trigger_type")
    private String triggerType;
    @SerializedName("submit_time")
    private long submitTime;

    public Review(boolean positive) {
        this.positive = positive;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public void setSubmitTime(long submitTime) {
        this.submitTime = submitTime;
    }
}
