/*
 * Request body sending reminderTime as reminder_time; because it is an int, it is always sent.
 */
package com.zalviren.carbon.model.request;

import com.google.gson.annotations.SerializedName;

public class BaseReminderRequest {
    @SerializedName("reminder_time")
    private int reminderTime;

    public BaseReminderRequest(int reminderTime) {
        this.reminderTime = reminderTime;
    }
}
