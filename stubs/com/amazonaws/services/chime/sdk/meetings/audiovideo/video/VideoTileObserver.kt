package com.amazonaws.services.chime.sdk.meetings.audiovideo.video

/** Stand-in for the Amazon Chime SDK's VideoTileObserver (not served; a media device): video tiles coming and going. */
interface VideoTileObserver {
    fun onVideoTileAdded(tileState: VideoTileState)
    fun onVideoTileRemoved(tileState: VideoTileState)
    fun onVideoTilePaused(tileState: VideoTileState)
    fun onVideoTileResumed(tileState: VideoTileState)
    fun onVideoTileSizeChanged(tileState: VideoTileState)
}
