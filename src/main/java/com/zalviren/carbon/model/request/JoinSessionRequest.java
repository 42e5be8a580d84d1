/*
 * Request body with the joined flag and a boxed reminder time. Under Gson's defaults, a null
 * reminder is left out of the body entirely.
 */
package com.zalviren.carbon.model.request;

import com.google.gson.annotations.SerializedName;

public class JoinSessionRequest {
    private boolean joined;
    @SerializedName("reminder_time")
    private Integer reminderTime;

    public void setJoined(boolean joined) {
        this.joined = joined;
    }

    public void setReminderTime(Integer reminderTime) {
        this.reminderTime = reminderTime;
    }
}
