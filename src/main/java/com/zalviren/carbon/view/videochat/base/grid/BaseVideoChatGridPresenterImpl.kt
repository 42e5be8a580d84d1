/*
 * Presenter behind the grid. initItemList creates the session from the view's configuration and
 * registers for attendee and tile events before starting audio, video and the local camera. Each
 * event updates participantList, then either refills the grid through refresh or only calls that
 * participant's videoChatCallback. refresh sends a sorted copy, so the grid never holds this list
 * itself. detachView unregisters the observers and stops the session.
 */
package com.zalviren.carbon.view.videochat.base.grid

import com.amazonaws.services.chime.sdk.meetings.audiovideo.AudioVideoFacade
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileObserver
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileState
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.gl.EglCoreFactory
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.gl.EglVideoRenderView
import com.amazonaws.services.chime.sdk.meetings.realtime.AttendeeInfo
import com.amazonaws.services.chime.sdk.meetings.realtime.RealtimeObserver
import com.amazonaws.services.chime.sdk.meetings.utils.logger.ConsoleLogger
import com.amazonaws.services.chime.sdk.meetings.utils.logger.LogLevel
import com.zalviren.carbon.model.entity.VideoChatParticipant
import com.zalviren.carbon.provider.network.interactor.videochat.VideoChatInteractor
import com.drarerex.frame.view.fragment.BaseFragmentPresenterImpl
import com.google.gson.Gson

/**
 * Runs the meeting of the grid's configuration: joins with camera and microphone, keeps one
 * participant per attendee from the meeting's join, leave and mute events, and hands each
 * participant's video tile events to its tile. Moderators come first in the grid.
 */
open class BaseVideoChatGridPresenterImpl<RenderViewT : EglVideoRenderView>(
        private val gson: Gson,
        private val videoChatInteractor: VideoChatInteractor
) : BaseFragmentPresenterImpl<BaseVideoChatGridFragmentView>(), BaseVideoChatGridPresenter,
        RealtimeObserver, VideoTileObserver {

    /**
     * Both are set in initItemList; reading either before then throws.
     */
    override lateinit var eglCoreFactory: EglCoreFactory
    override lateinit var audioVideoFacade: AudioVideoFacade

    /**
     * Kept in first-seen order, whether from a join event or a tile event, with one entry per
     * attendee id.
     */
    private val participantList = ArrayList<VideoChatParticipant>()

    /** Pages of four tiles that the participants fill. */
    override val pageCount: Int
        get() = maxOf(1, (participantList.size + TILES_PER_PAGE - 1) / TILES_PER_PAGE)

    /** Every participant comes from the meeting's events, so there is never more to load. */
    override val isMoreDataFinished: Boolean
        get() = true

    /**
     * Subclasses decide who is a moderator. With this default every participant counts the same,
     * and the grid keeps first-seen order.
     */
    open fun checkModerator(videoChatParticipant: VideoChatParticipant): Boolean = false

    /** Joins the meeting; its join and tile events then fill the grid. */
    override fun initItemList() {
        // Without a view there is no configuration or context, so nothing is joined and the facade
        // stays uninitialized.
        val view = view ?: return
        eglCoreFactory = videoChatInteractor.createDefaultEglFactory()
        audioVideoFacade = videoChatInteractor.createMeetingSession(view.meetingConfiguration,
                ConsoleLogger(LogLevel.INFO), view.context.applicationContext, eglCoreFactory).audioVideo
        // Observers are added before start so that no early join or tile event is missed.
        audioVideoFacade.addRealtimeObserver(this)
        audioVideoFacade.addVideoTileObserver(this)
        audioVideoFacade.start()
        audioVideoFacade.startLocalVideo()
    }

    override fun loadMore() {
        // Every participant is already held, so loading more is just a refill.
        refresh()
    }

    override fun refresh() {
        // True sorts above false and the sort is stable, so moderators come first and each group
        // keeps first-seen order. For example, [A, B(moderator), C] becomes [B, A, C].
        view?.fillParticipantList(participantList.sortedByDescending { checkModerator(it) })
    }

    private fun findParticipant(attendeeId: String): VideoChatParticipant? =
            participantList.firstOrNull { it.attendeeId == attendeeId }

    /**
     * Looks up by attendee id and adds only when missing, so repeated events never create a second
     * participant.
     */
    private fun getOrAddParticipant(attendeeId: String): VideoChatParticipant =
            findParticipant(attendeeId) ?: VideoChatParticipant(attendeeId).also { participantList.add(it) }

    override fun onAttendeesJoined(attendeeInfo: Array<AttendeeInfo>) {
        // Sets each attendee's user from its external user id; a participant already created by a
        // tile event just gets its user.
        attendeeInfo.forEach { getOrAddParticipant(it.attendeeId).user = VideoChatParticipant.ParticipantUser(it.externalUserId) }
        refresh()
        // The callbacks run after the refill, once the grid has been given the new participants.
        attendeeInfo.forEach { findParticipant(it.attendeeId)?.videoChatCallback?.onParticipantInfoReceived() }
    }

    override fun onAttendeesLeft(attendeeInfo: Array<AttendeeInfo>) {
        // Every participant whose id is in the event is removed, and the refill then removes their
        // tiles.
        participantList.removeAll { participant -> attendeeInfo.any { it.attendeeId == participant.attendeeId } }
        refresh()
    }

    override fun onAttendeesMuted(attendeeInfo: Array<AttendeeInfo>) {
        // Muting changes only the participant and its callback, without refilling the grid;
        // unknown ids are skipped.
        attendeeInfo.forEach { info ->
            findParticipant(info.attendeeId)?.apply { setMuted(true) }?.videoChatCallback?.onMute()
        }
    }

    override fun onAttendeesUnmuted(attendeeInfo: Array<AttendeeInfo>) {
        attendeeInfo.forEach { info ->
            findParticipant(info.attendeeId)?.apply { setMuted(false) }?.videoChatCallback?.onUnMute()
        }
    }

    override fun onVideoTileAdded(tileState: VideoTileState) {
        // A tile can arrive before the attendee's join event, so the participant may be created
        // here.
        val participant = getOrAddParticipant(tileState.attendeeId)
        participant.tileState = tileState
        refresh()
        participant.videoChatCallback?.onVideoAdded()
    }

    override fun onVideoTileRemoved(tileState: VideoTileState) {
        // The render view is unbound from the tile first. The participant stays in the grid, and
        // only its tileState is cleared.
        audioVideoFacade.unbindVideoView(tileState.tileId)
        findParticipant(tileState.attendeeId)?.apply { this.tileState = null }?.videoChatCallback?.onVideoRemoved()
    }

    override fun onVideoTilePaused(tileState: VideoTileState) {
        findParticipant(tileState.attendeeId)?.videoChatCallback?.onVideoPaused()
    }

    override fun onVideoTileResumed(tileState: VideoTileState) {
        findParticipant(tileState.attendeeId)?.videoChatCallback?.onVideoResumed()
    }

    override fun onVideoTileSizeChanged(tileState: VideoTileState) {
        // The stored state is replaced so that it carries the new stream size passed to the
        // callback.
        findParticipant(tileState.attendeeId)?.apply { this.tileState = tileState }?.videoChatCallback
                ?.onVideoTileSizeChanged(tileState.videoStreamContentWidth, tileState.videoStreamContentHeight)
    }

    /** Leaving the grid leaves the meeting. */
    override fun detachView(retainInstance: Boolean) {
        // initItemList may have returned early or never run; without this check, touching the
        // lateinit facade would throw.
        if (this::audioVideoFacade.isInitialized) {
            audioVideoFacade.removeRealtimeObserver(this)
            audioVideoFacade.removeVideoTileObserver(this)
            audioVideoFacade.stop()
        }
        super.detachView(retainInstance)
    }

    companion object {
        /**
         * Used only by pageCount: 5 participants give (5 + 3) / 4 = 2 pages, and no participants
         * give max(1, 0) = 1.
         */
        const val TILES_PER_PAGE = 4
    }
}
