/*
 * Presenter for the list of video rooms linked to an event. It shows a notice when the interactor
 * reports a ban for a timestamp, and passes ban notifications to the view to save. It also opens
 * the video chat screen for a chosen room, using the view's event id and host activity.
 */
package com.zalviren.carbon.view.home.pages.events.customdetail.videoRoomList

import com.zalviren.carbon.R
import com.zalviren.carbon.model.entity.VideoRoom
import com.zalviren.carbon.model.event.VideoRoomBanNotificationEvent
import com.zalviren.carbon.provider.network.interactor.videochat.VideoChatInteractor
import com.zalviren.carbon.view.videochat.VideoChatNestActivity
import com.google.common.eventbus.Subscribe
import com.drarerex.frame.provider.helper.Logger
import com.drarerex.frame.view.fragment.list.BaseListFragmentPresenterImpl

class LinkedVideoRoomListPresenterImpl constructor(
        val videoChatInteractor: VideoChatInteractor
) : BaseListFragmentPresenterImpl<VideoRoom, LinkedVideoRoomListView>(), LinkedVideoRoomListPresenter {
    override
    fun checkBanned(banTimestamp: Long) {
        // The ban decision rests wholly with the interactor; when it returns false nothing
        // happens.
        if (videoChatInteractor.hasBanIndicator(banTimestamp))
            view.showInfoDialog(R.string.video_room_removed_title, R.string.video_room_removed_message)
    }

    /**
     * Guava EventBus handler, called only while this object is registered on a bus; it just asks
     * the view to persist the notification.
     */
    @Subscribe
    protected fun handleBanNotificationEvent(videoRoomBanNotificationEvent: VideoRoomBanNotificationEvent) {
        Logger.d(TAG, "handleBanNotificationEvent() called with: videoRoomBanNotificationEvent = [" + videoRoomBanNotificationEvent + "]")

        view.saveBanNotification()
    }

    override fun openVideoChat(videoRoom: VideoRoom) {
        // The room is passed in, yet shouldFetchVideoRoomAgain(true) asks the chat screen to load
        // it again.
        VideoChatNestActivity.Builder()
                .eventId(view.eventId)
                .videoRoom(videoRoom)
                .videoChatType("videoRoom")
                .shouldFetchVideoRoomAgain(true)
                .start(view.baseActivity)
    }
}
