package com.zalviren.carbon.view.event.groupchat

import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentPresenter

interface GroupChatPresenter : BaseToolbarFragmentPresenter<GroupChatView> {

    /**
     * Loads the newest messages of the chat the ids name (the event's, or a session's, stream's,
     * item's or video room's) and keeps them current.
     */
    fun initChat(eventId: Long, componentId: Long, sessionId: Long?, liveStreamId: Long?, itemId: Long?, videoRoomId: Long?, videoRoomName: String?)

    fun openMeWithEdit()

    fun contactAttendee(eventId: Long, attendeeId: Long, message: String)

    fun removeConnection(userId: Long)

    fun addConnection(userId: Long)

    /** The page of messages created before createdAt. */
    fun loadMore(eventId: Long, componentId: Long, createdAt: Long)

    /** False when the message cannot go, so the input keeps it. */
    fun sendMessage(text: String, eventId: Long, componentId: Long): Boolean

    fun checkAttendee(eventId: Long, attendeeId: Long)
}
