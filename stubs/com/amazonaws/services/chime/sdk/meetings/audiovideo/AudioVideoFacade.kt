/*
 * Plain keeps a process-wide map from meeting id to started sessions, so start, stop, mute and
 * local video of one session reach the observers of the other sessions with that id. start tells
 * its own observers about the attendees already present plus itself, replays each peer's mute and
 * local tile, and then tells each peer about the newcomer. bindVideoView only records the view by
 * tile id, and nothing is drawn.
 */
package com.amazonaws.services.chime.sdk.meetings.audiovideo

import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoRenderView
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileObserver
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileState
import com.amazonaws.services.chime.sdk.meetings.realtime.AttendeeInfo
import com.amazonaws.services.chime.sdk.meetings.realtime.RealtimeObserver
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionConfiguration
import com.amazonaws.services.chime.sdk.meetings.utils.logger.Logger

/**
 * Stand-in for the Amazon Chime SDK's AudioVideoFacade (not served; a media device): starts and
 * stops the session's media, tells observers who is in the meeting and which video tiles there
 * are, and binds render views to video tiles.
 */
interface AudioVideoFacade {
    fun start()
    fun stop()
    fun startLocalVideo()
    fun stopLocalVideo()
    fun realtimeLocalMute(): Boolean
    fun realtimeLocalUnmute(): Boolean
    fun bindVideoView(videoView: VideoRenderView, tileId: Int)
    fun unbindVideoView(tileId: Int)
    fun addVideoTileObserver(observer: VideoTileObserver)
    fun removeVideoTileObserver(observer: VideoTileObserver)
    fun addRealtimeObserver(observer: RealtimeObserver)
    fun removeRealtimeObserver(observer: RealtimeObserver)

    /**
     * The facade of the stand-in session. No media flows; the sessions of one meeting id in this
     * process meet in a shared room instead, so each hears of the others' joins, leaves, mutes and
     * video tiles as the real meeting would tell it. Observers are called on the caller's thread.
     */
    class Plain(private val configuration: MeetingSessionConfiguration, private val logger: Logger) : AudioVideoFacade {
        val attendee = AttendeeInfo(configuration.credentials.attendeeId, configuration.credentials.externalUserId)
        var isStarted = false
            private set
        private var localTile: VideoTileState? = null
        private var muted = false
        private val tileObservers = mutableListOf<VideoTileObserver>()
        private val realtimeObservers = mutableListOf<RealtimeObserver>()
        private val boundViews = mutableMapOf<Int, VideoRenderView>()

        /** The render views bound to tiles, by tile id. */
        val boundVideoViews: Map<Int, VideoRenderView> get() = boundViews

        private val others get() = (rooms[configuration.meetingId] ?: mutableListOf()).filter { it !== this }

        override fun start() {
            if (isStarted) return
            isStarted = true
            logger.info("AudioVideo", "started meeting ${configuration.meetingId} (no media in this build)")
            val present = others
            rooms.getOrPut(configuration.meetingId) { mutableListOf() }.add(this)
            realtime { it.onAttendeesJoined((present.map { peer -> peer.attendee } + attendee).toTypedArray()) }
            present.forEach { peer ->
                if (peer.muted) realtime { it.onAttendeesMuted(arrayOf(peer.attendee)) }
                peer.localTile?.let { tile -> tiles { it.onVideoTileAdded(tile.copy(isLocalTile = false)) } }
                peer.realtime { it.onAttendeesJoined(arrayOf(attendee)) }
            }
        }

        override fun stop() {
            if (!isStarted) return
            stopLocalVideo()
            rooms[configuration.meetingId]?.remove(this)
            others.forEach { peer -> peer.realtime { it.onAttendeesLeft(arrayOf(attendee)) } }
            isStarted = false
            boundViews.clear()
            logger.info("AudioVideo", "stopped meeting ${configuration.meetingId}")
        }

        override fun startLocalVideo() {
            if (!isStarted || localTile != null) return
            // Every local tile here reports 640 by 480, while in the SDK the content size comes
            // from the actual video stream.
            val tile = VideoTileState(++lastTileId, attendee.attendeeId, 640, 480, true)
            localTile = tile
            tiles { it.onVideoTileAdded(tile) }
            others.forEach { peer -> peer.tiles { it.onVideoTileAdded(tile.copy(isLocalTile = false)) } }
        }

        override fun stopLocalVideo() {
            val tile = localTile ?: return
            localTile = null
            tiles { it.onVideoTileRemoved(tile) }
            others.forEach { peer -> peer.tiles { it.onVideoTileRemoved(tile.copy(isLocalTile = false)) } }
        }

        override fun realtimeLocalMute(): Boolean = setMuted(true)

        override fun realtimeLocalUnmute(): Boolean = setMuted(false)

        private fun setMuted(muted: Boolean): Boolean {
            if (!isStarted) return false
            this.muted = muted
            (others + this).forEach { member ->
                member.realtime { if (muted) it.onAttendeesMuted(arrayOf(attendee)) else it.onAttendeesUnmuted(arrayOf(attendee)) }
            }
            return true
        }

        override fun bindVideoView(videoView: VideoRenderView, tileId: Int) {
            boundViews[tileId] = videoView
        }

        override fun unbindVideoView(tileId: Int) {
            boundViews.remove(tileId)
        }

        override fun addVideoTileObserver(observer: VideoTileObserver) {
            tileObservers.add(observer)
        }

        override fun removeVideoTileObserver(observer: VideoTileObserver) {
            tileObservers.remove(observer)
        }

        override fun addRealtimeObserver(observer: RealtimeObserver) {
            realtimeObservers.add(observer)
        }

        override fun removeRealtimeObserver(observer: RealtimeObserver) {
            realtimeObservers.remove(observer)
        }

        private fun tiles(event: (VideoTileObserver) -> Unit) = tileObservers.toList().forEach(event)

        private fun realtime(event: (RealtimeObserver) -> Unit) = realtimeObservers.toList().forEach(event)

        private companion object {
            /** The started sessions of each meeting id in this process. */
            val rooms = mutableMapOf<String, MutableList<Plain>>()
            var lastTileId = 0
        }
    }
}
