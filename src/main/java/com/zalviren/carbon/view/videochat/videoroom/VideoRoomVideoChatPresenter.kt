/*
 * The video room call presenter joins with event, component and room ids plus a refetch flag, and
 * posts participant list updates.
 */
package com.zalviren.carbon.view.videochat.videoroom

import com.zalviren.carbon.model.entity.AttendeeItem
import com.zalviren.carbon.view.videochat.base.BaseVideoChatPresenter
import java.util.ArrayList

interface VideoRoomVideoChatPresenter : BaseVideoChatPresenter<VideoRoomVideoChatFragmentView> {
    fun joinVideoChat(eventId: Long, componentId: Long, videoRoomId: Long, shouldFetchVideoRoomAgain: Boolean)
    fun postParticipantListUpdateEvent(participantList: ArrayList<AttendeeItem>)
}
