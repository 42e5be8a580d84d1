/*
 * Runs a video room's call screen on top of the base call fragment. The builder copies the event,
 * component and room ids, the room name and the moderator arrays into the fragment. joinVideoChat
 * passes the ids to the presenter, which can send a refetched room back through
 * updateVideoRoomDetails to refresh the title and the moderators. The moderator arrays go to the
 * grid fragment when it is built. Participant updates become room participants that the presenter
 * posts, and the "chat" internal page opens the room's group chat with the same ids.
 */
package com.zalviren.carbon.view.videochat.videoroom

import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionConfiguration
import com.zalviren.carbon.dagger.controller.home.videochat.VideoChatModule
import com.zalviren.carbon.model.entity.AttendeeItem
import com.zalviren.carbon.model.entity.VideoChatParticipant
import com.zalviren.carbon.model.entity.VideoRoom
import com.zalviren.carbon.model.entity.VideoRoomParticipant
import com.zalviren.carbon.view.event.groupchat.GroupChatToolbarFragment
import com.zalviren.carbon.view.home.HomeActivity
import com.zalviren.carbon.view.videochat.base.BaseVideoChatFragment
import com.zalviren.carbon.view.videochat.base.grid.BaseVideoChatGridFragment
import com.zalviren.carbon.view.videochat.videoroom.grid.VideoRoomVideoChatGridFragment
import javax.inject.Inject

/** A video room's call: the room's name as title, its grid, and the room's group chat. */
class VideoRoomVideoChatFragment : BaseVideoChatFragment<VideoRoomVideoChatFragmentView, VideoRoomVideoChatPresenter>(),
        VideoRoomVideoChatFragmentView {

    @Inject
    internal lateinit var presenterVideoRoomVideoChat: VideoRoomVideoChatPresenter

    /**
     * Set by the Builder; if the builder was not given a value it stays null, and then
     * joinVideoChat does nothing.
     */
    private var eventId: Long? = null
    private var componentId: Long? = null
    private var videoRoomId: Long? = null
    private var videoRoomName = ""
    /**
     * Moderator record ids and the matching user ids. updateVideoRoomDetails fills both from the
     * same list in the same order; they are null until the builder or a refetch sets them.
     */
    private var videoRoomModeratorIds: LongArray? = null
    private var videoRoomModeratorUserIds: LongArray? = null
    /**
     * Forwarded unchanged to the presenter's join call.
     */
    private var shouldFetchVideoRoomAgain = false

    override fun getEventId(): Long? = eventId

    override fun getVideoRoomId(): Long? = videoRoomId

    override fun initPresenter(): VideoRoomVideoChatPresenter = presenterVideoRoomVideoChat

    override fun initBaseView(): VideoRoomVideoChatFragmentView = this

    override fun initDagger() {
        super.initDagger()
        HomeActivity.getHomeControllerComponent().createVideoChatSubComponent(VideoChatModule()).inject(this)
    }

    override fun initBackStackCountLimitOnBackPress(): Int = 1

    override fun joinVideoChat() {
        // Returns silently if the event, component or room id is missing, so a fragment built
        // without them never joins.
        val eventId = eventId ?: return
        val componentId = componentId ?: return
        val videoRoomId = videoRoomId ?: return
        presenter.joinVideoChat(eventId, componentId, videoRoomId, shouldFetchVideoRoomAgain)
    }

    override fun onSessionConnected() {
        super.onSessionConnected()
        // Once the session is connected, the title shows the current room name, which
        // updateVideoRoomDetails also keeps up to date.
        textTitle.text = videoRoomName
    }

    /** The refetched room brings its current name and moderators. */
    override fun updateVideoRoomDetails(videoRoom: VideoRoom) {
        // A null name keeps the old one: built with "Lounge" and refetched with no name, the title
        // stays "Lounge".
        videoRoomName = videoRoom.name ?: videoRoomName
        textTitle.text = videoRoomName
        // Null moderators leave both arrays untouched, while an empty list replaces them with
        // empty arrays.
        videoRoom.moderators?.let { moderators ->
            videoRoomModeratorIds = moderators.map { it.id }.toLongArray()
            videoRoomModeratorUserIds = moderators.map { it.userId }.toLongArray()
        }
    }

    /**
     * Missing moderator arrays become empty ones, so the grid never gets null.
     * updateVideoRoomDetails later assigns new array objects, so a grid that is already built
     * keeps the arrays it was given.
     */
    override fun buildGridFragment(meetingConfiguration: MeetingSessionConfiguration): BaseVideoChatGridFragment<*> {
        return VideoRoomVideoChatGridFragment.Builder()
                .videoRoomModeratorIds(videoRoomModeratorIds ?: longArrayOf())
                .videoRoomModeratorUserIds(videoRoomModeratorUserIds ?: longArrayOf())
                .meetingConfiguration(meetingConfiguration)
                .videoChatGridOwner(this)
                .build()
    }

    /** The room's participants, as the app's users they are, go to the room's chat. */
    override fun onParticipantListUpdated(participantList: List<VideoChatParticipant>) {
        // Participants whose user id does not parse as a Long are dropped: ids "12", null and
        // "abc" give one VideoRoomParticipant with id 12. An ArrayList is built because the
        // presenter's signature requires one.
        presenter.postParticipantListUpdateEvent(participantList.mapNotNullTo(ArrayList<AttendeeItem>()) { participant ->
            participant.user?.userId?.toLongOrNull()?.let { userId -> VideoRoomParticipant().apply { setId(userId) } }
        })
    }

    override fun initInternalPageForOpening(videoChatObserverType: String) {
        // Only the "chat" type opens anything, and only when componentId is set; every other type
        // is ignored here.
        when (videoChatObserverType) {
            "chat" -> componentId?.let {
                openFragment(GroupChatToolbarFragment.Builder()
                        .componentId(it)
                        .videoRoomId(videoRoomId)
                        .videoRoomName(videoRoomName)
                        .build())
            }
        }
    }

    /**
     * Holds the room's values until build; any value left unset reaches the fragment as null, an
     * empty name or false.
     */
    class Builder : BaseVideoChatFragment.Builder<VideoRoomVideoChatFragment>() {

        private var eventId: Long? = null
        private var componentId: Long? = null
        private var videoRoomId: Long? = null
        private var videoRoomName = ""
        private var videoRoomModeratorIds: LongArray? = null
        private var videoRoomModeratorUserIds: LongArray? = null
        private var shouldFetchVideoRoomAgain = false

        fun eventId(eventId: Long) = apply { this.eventId = eventId }
        fun componentId(componentId: Long) = apply { this.componentId = componentId }
        fun videoRoomId(videoRoomId: Long) = apply { this.videoRoomId = videoRoomId }
        fun videoRoomName(videoRoomName: String) = apply { this.videoRoomName = videoRoomName }
        fun videoRoomModeratorIds(videoRoomModeratorIds: LongArray?) = apply { this.videoRoomModeratorIds = videoRoomModeratorIds }
        fun videoRoomModeratorUserIds(videoRoomModeratorUserIds: LongArray?) = apply { this.videoRoomModeratorUserIds = videoRoomModeratorUserIds }
        fun shouldFetchVideoRoomAgain(shouldFetchVideoRoomAgain: Boolean) = apply { this.shouldFetchVideoRoomAgain = shouldFetchVideoRoomAgain }

        override fun initClass(): Class<VideoRoomVideoChatFragment> = VideoRoomVideoChatFragment::class.java

        override fun build(): VideoRoomVideoChatFragment {
            // Each value is copied into the fragment right after the base build creates it.
            return super.build().also {
                it.eventId = eventId
                it.componentId = componentId
                it.videoRoomId = videoRoomId
                it.videoRoomName = videoRoomName
                it.videoRoomModeratorIds = videoRoomModeratorIds
                it.videoRoomModeratorUserIds = videoRoomModeratorUserIds
                it.shouldFetchVideoRoomAgain = shouldFetchVideoRoomAgain
            }
        }
    }
}
