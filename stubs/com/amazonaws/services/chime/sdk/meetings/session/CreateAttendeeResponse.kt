package com.amazonaws.services.chime.sdk.meetings.session

// Stand-in for the Amazon Chime SDK's attendee data (not served; a media device): the attendee the
// backend created for this user, in the names of its JSON.

data class CreateAttendeeResponse(val Attendee: Attendee)

data class Attendee(
    val AttendeeId: String,
    val ExternalUserId: String,
    val JoinToken: String
)
