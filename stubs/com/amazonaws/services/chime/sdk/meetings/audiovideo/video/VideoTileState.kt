package com.amazonaws.services.chime.sdk.meetings.audiovideo.video

/** Stand-in for the Amazon Chime SDK's VideoTileState (not served; a media device): one attendee's video tile. */
data class VideoTileState(
    val tileId: Int,
    val attendeeId: String,
    val videoStreamContentWidth: Int,
    val videoStreamContentHeight: Int,
    val isLocalTile: Boolean
)
