package com.amazonaws.services.chime.sdk.meetings.realtime

/** Stand-in for the Amazon Chime SDK's AttendeeInfo (not served; a media device): a meeting attendee and the app's id for them. */
data class AttendeeInfo(val attendeeId: String, val externalUserId: String)

/** Stand-in for the Amazon Chime SDK's RealtimeObserver: who joins, leaves and mutes in the meeting. */
interface RealtimeObserver {
    fun onAttendeesJoined(attendeeInfo: Array<AttendeeInfo>)
    fun onAttendeesLeft(attendeeInfo: Array<AttendeeInfo>)
    fun onAttendeesMuted(attendeeInfo: Array<AttendeeInfo>)
    fun onAttendeesUnmuted(attendeeInfo: Array<AttendeeInfo>)
}
