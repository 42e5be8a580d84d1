package com.amazonaws.services.chime.sdk.meetings.session

// Stand-in for the Amazon Chime SDK's meeting data (not served; a media device): the meeting the
// backend created, in the names of its JSON.

data class CreateMeetingResponse(val Meeting: Meeting)

data class Meeting(
    val ExternalMeetingId: String?,
    val MediaPlacement: MediaPlacement,
    val MediaRegion: String,
    val MeetingId: String
)

data class MediaPlacement(
    val AudioFallbackUrl: String,
    val AudioHostUrl: String,
    val SignalingUrl: String,
    val TurnControlUrl: String
)
