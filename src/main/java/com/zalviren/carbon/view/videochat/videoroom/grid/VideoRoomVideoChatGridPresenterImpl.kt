/*
 * Grid presenter for a video room. It bases moderator checks on the fragment's moderator user ids
 * and reacts when the local attendee is dropped from the meeting.
 */
package com.zalviren.carbon.view.videochat.videoroom.grid

import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.gl.TextureRenderView
import com.amazonaws.services.chime.sdk.meetings.realtime.AttendeeInfo
import com.zalviren.carbon.model.event.VideoRoomBanNotificationEvent
import com.zalviren.carbon.model.entity.VideoChatParticipant
import com.zalviren.carbon.provider.network.interactor.videochat.VideoChatInteractor
import com.zalviren.carbon.view.videochat.base.grid.BaseVideoChatGridPresenterImpl
import com.google.gson.Gson
import com.drarerex.frame.view.activity.BaseActivity
import com.drarerex.frame.view.base.BasePresenterImpl

class VideoRoomVideoChatGridPresenterImpl(
        gson: Gson, videoChatInteractor: VideoChatInteractor
) : BaseVideoChatGridPresenterImpl<TextureRenderView>(gson, videoChatInteractor),
                                                                 VideoRoomVideoChatGridPresenter {

    /**
     * Returns false when the view is not a video room grid view. A missing user or a non-numeric
     * userId becomes -1, which matches only if -1 is in the list. For example, userId "42" becomes
     * 42L, which is true when moderatorUserIds contains 42.
     */
    override fun checkModerator(videoChatParticipant: VideoChatParticipant): Boolean {
        val view = this.view as? VideoRoomVideoChatGridFragmentView ?: return false
        val moderatorIds = view.moderatorUserIds
        val participantUserId = videoChatParticipant.user?.userId?.toLongOrNull() ?: -1L

        return moderatorIds.contains(participantUserId)
    }

    /**
     * The meeting dropping the user's own attendee while the room is open is a moderator's
     * removal: the room's list is told (it shows the notice while the ban indicator holds), and
     * the room closes.
     */
    override fun onAttendeesLeft(attendeeInfo: Array<AttendeeInfo>) {
        // The base class's handling of departed attendees runs before any ban check or activity
        // close.
        super.onAttendeesLeft(attendeeInfo)
        val view = view ?: return
        // The check compares each departed attendee id with the local attendee id from the meeting
        // configuration's credentials.
        if (attendeeInfo.any { it.attendeeId == view.meetingConfiguration.credentials.attendeeId }) {
            BasePresenterImpl.getEventBusManager().post(VideoRoomBanNotificationEvent())
            (view.context as? BaseActivity<*, *>)?.finishActivity()
        }
    }
}
