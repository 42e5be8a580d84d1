package com.amazonaws.services.chime.sdk.meetings.audiovideo

import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoRenderView
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionConfiguration
import com.amazonaws.services.chime.sdk.meetings.utils.logger.Logger

/**
 * Stand-in for the Amazon Chime SDK's AudioVideoFacade (not served; a media device): starts and
 * stops the session's media and binds render views to video tiles. The plain one carries no media.
 */
interface AudioVideoFacade {
    fun start()
    fun stop()
    fun bindVideoView(videoView: VideoRenderView, tileId: Int)
    fun unbindVideoView(tileId: Int)

    /** The facade of the stand-in session: it records what is started and bound. */
    class Plain(private val configuration: MeetingSessionConfiguration, private val logger: Logger) : AudioVideoFacade {
        var isStarted = false
            private set
        private val boundViews = mutableMapOf<Int, VideoRenderView>()

        override fun start() {
            isStarted = true
            logger.info("AudioVideo", "started meeting ${configuration.meetingId} (no media in this build)")
        }

        override fun stop() {
            isStarted = false
            boundViews.clear()
            logger.info("AudioVideo", "stopped meeting ${configuration.meetingId}")
        }

        override fun bindVideoView(videoView: VideoRenderView, tileId: Int) {
            boundViews[tileId] = videoView
        }

        override fun unbindVideoView(tileId: Int) {
            boundViews.remove(tileId)
        }
    }
}
