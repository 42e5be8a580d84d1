/*
 * Request body sending the meeting link as meeting_link and a timezone id as timezone, both fixed
 * at construction.
 */
package com.zalviren.carbon.model.request;

import com.google.gson.annotations.SerializedName;

public class WatchOnDesktopReq {
    @SerializedName("meeting_link")
    private String desktopMeetingLink;
    @SerializedName("timezone")
    private String timezoneId;

    public WatchOnDesktopReq(String desktopMeetingLink, String timezoneId) {
        this.desktopMeetingLink = desktopMeetingLink;
        this.timezoneId = timezoneId;
    }
}
