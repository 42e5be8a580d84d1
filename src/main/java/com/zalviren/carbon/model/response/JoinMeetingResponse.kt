package com.zalviren.carbon.model.response

import com.amazonaws.services.chime.sdk.meetings.session.Attendee
import com.amazonaws.services.chime.sdk.meetings.session.Meeting
import com.google.gson.annotations.SerializedName

/**
 * The meeting provider's join data: the meeting and this user's attendee in it.
 */
class JoinMeetingResponse(@SerializedName("join_info") val joinInfo: JoinInfo) {

    class JoinInfo(
        @SerializedName("meeting") val meetingResponse: MeetingResponse,
        @SerializedName("attendee") val attendeeResponse: AttendeeInfo
    )

    class MeetingResponse(val meeting: Meeting)

    class AttendeeInfo(val attendee: Attendee)
}
