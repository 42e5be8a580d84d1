package com.zalviren.carbon.view.videochat.base

import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionConfiguration
import com.drarerex.frame.view.fragment.BaseFragmentPresenterImpl
import com.zalviren.carbon.provider.helper.ChatHelper
import com.google.firebase.firestore.ListenerRegistration

/** Joins the meeting and lights the chat button's badge when a message arrives after joining. */
abstract class BaseVideoChatPresenterImpl<V : BaseVideoChatFragmentView> :
        BaseFragmentPresenterImpl<V>(), BaseVideoChatPresenter<V> {

    var listenerRegistrationChat: ListenerRegistration? = null
        @JvmName("assignListenerRegistrationChat") set

    fun setListenerRegistrationChat(listenerRegistration: ListenerRegistration?) {
        listenerRegistrationChat = listenerRegistration
    }

    /** "chat" or "all" observe new chat messages from now on, on the chat clock that stamps them. */
    fun startBadgeUpdateObservation(type: String) {
        if (type == "chat" || type == "all") observeChat(ChatHelper.getNowForChat())
    }

    fun continueWithMeetingConfiguration(meetingConfiguration: MeetingSessionConfiguration) {
        view?.startMeeting(meetingConfiguration)
    }

    fun removeChatListener() {
        listenerRegistrationChat?.remove()
        listenerRegistrationChat = null
    }

    fun removeListenerRegistration(type: String) {
        if (type == "chat" || type == "all") removeChatListener()
    }

    override fun detachView(retainInstance: Boolean) {
        removeChatListener()
        super.detachView(retainInstance)
    }
}
