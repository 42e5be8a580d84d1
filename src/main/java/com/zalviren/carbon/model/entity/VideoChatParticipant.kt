package com.zalviren.carbon.model.entity

import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileState
import com.zalviren.carbon.view.videochat.base.grid.delegation.VideoChatCallback

/**
 * One attendee of a video chat meeting as the tile grid shows it: the meeting's attendee id, the
 * video tile (null while there is no video), the size of its grid cell, the callback its tile
 * listens on, and who the attendee is once their info has arrived.
 */
class VideoChatParticipant(val attendeeId: String?) {

    var tileState: VideoTileState? = null

    var cellWidth: Int = 0

    var cellHeight: Int = 0

    var videoChatCallback: VideoChatCallback? = null

    var user: ParticipantUser? = null

    private var selected = false

    private var muted = false

    /**
     * True while the attendee is the active speaker.
     */
    fun isSelected(): Boolean = selected

    fun setSelected(selected: Boolean) {
        this.selected = selected
    }

    fun isMuted(): Boolean = muted

    fun setMuted(muted: Boolean) {
        this.muted = muted
    }

    /**
     * The app user behind a meeting attendee; userId is the user's id as the meeting carries it.
     */
    class ParticipantUser(val userId: String?)
}
