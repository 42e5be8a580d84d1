package com.amazonaws.services.chime.sdk.meetings.session

/**
 * Stand-in for the Amazon Chime SDK's MeetingSessionConfiguration (not served; a media device):
 * the meeting and the attendee credentials a session joins with.
 */
class MeetingSessionConfiguration(
    createMeetingResponse: CreateMeetingResponse,
    createAttendeeResponse: CreateAttendeeResponse
) {
    val meetingId: String = createMeetingResponse.Meeting.MeetingId
    val credentials: MeetingSessionCredentials = MeetingSessionCredentials(
        createAttendeeResponse.Attendee.AttendeeId,
        createAttendeeResponse.Attendee.ExternalUserId,
        createAttendeeResponse.Attendee.JoinToken
    )
}

data class MeetingSessionCredentials(val attendeeId: String, val externalUserId: String, val joinToken: String)
