/*
 * Hosts a group chat screen. On first creation it puts a GroupChatToolbarFragment into
 * frameGroupChat, built from the launch intent's extras. The nested Builder fills those extras,
 * and addExtras copies them into the intent that starts the activity. Both sides use the same
 * private key constants, so a key changed in one place must change in the other.
 */
package com.zalviren.carbon.view.event.groupchat

import android.os.Bundle
import com.zalviren.carbon.R
import android.content.Intent
import com.drarerex.frame.view.activity.BaseActivityPresenter
import com.drarerex.frame.view.activity.BaseActivityView
import com.drarerex.frame.view.activity.SimpleActivity

/**
 * Hosts one group chat on its own screen: the chat of a component, or of one of its sessions,
 * streams, items or video rooms, as the builder names it.
 */
class GroupChatActivity : SimpleActivity<BaseActivityView, BaseActivityPresenter<BaseActivityView>>() {

    override fun initLayoutId(): Int = R.layout.activity_group_chat

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The fragment is added only when there is no saved state. On recreation the fragment
        // manager restores the existing fragment, and replacing it again would throw away its
        // state.
        if (savedInstanceState == null) {
            // An activity started without extras gets an empty Bundle, so every read below falls
            // back to its default.
            val extras = intent.extras ?: Bundle()
            // componentId falls back to -1 when absent. The optional ids use get with a cast to
            // Long?, so a missing key becomes null, while getLong would turn it into 0.
            replaceFragment(R.id.frameGroupChat, GroupChatToolbarFragment.Builder()
                    .componentId(extras.getLong(EXTRA_COMPONENT_ID, -1))
                    .sessionId(extras.get(EXTRA_SESSION_ID) as Long?)
                    .liveStreamId(extras.get(EXTRA_LIVE_STREAM_ID) as Long?)
                    .itemId(extras.get(EXTRA_ITEM_ID) as Long?)
                    .videoRoomId(extras.get(EXTRA_VIDEO_ROOM_ID) as Long?)
                    .videoRoomName(extras.getString(EXTRA_VIDEO_ROOM_NAME))
                    .build())
        }
    }

    class Builder : CoreBuilder<Builder, GroupChatActivity>() {
        private val extras = Bundle()

        override fun initClass(): Class<GroupChatActivity> = GroupChatActivity::class.java

        override fun addExtras(intent: Intent): Intent = intent.putExtras(extras)

        fun componentId(componentId: Long): Builder = apply { extras.putLong(EXTRA_COMPONENT_ID, componentId) }

        /**
         * A null id writes no key, which is what lets the activity read it back as null. The same
         * holds for the other optional ids below.
         */
        fun sessionId(sessionId: Long?): Builder = apply { sessionId?.let { extras.putLong(EXTRA_SESSION_ID, it) } }

        fun liveStreamId(liveStreamId: Long?): Builder = apply { liveStreamId?.let { extras.putLong(EXTRA_LIVE_STREAM_ID, it) } }

        fun itemId(itemId: Long?): Builder = apply { itemId?.let { extras.putLong(EXTRA_ITEM_ID, it) } }

        fun videoRoomId(videoRoomId: Long?): Builder = apply { videoRoomId?.let { extras.putLong(EXTRA_VIDEO_ROOM_ID, it) } }

        /**
         * A null name is stored as null, and getString returns null for it just as for a missing
         * key.
         */
        fun videoRoomName(videoRoomName: String?): Builder = apply { extras.putString(EXTRA_VIDEO_ROOM_NAME, videoRoomName) }
    }

    companion object {
        private const val EXTRA_COMPONENT_ID = "component_id"
        private const val EXTRA_SESSION_ID = "session_id"
        private const val EXTRA_LIVE_STREAM_ID = "live_stream_id"
        private const val EXTRA_ITEM_ID = "item_id"
        private const val EXTRA_VIDEO_ROOM_ID = "video_room_id"
        private const val EXTRA_VIDEO_ROOM_NAME = "video_room_name"
    }
}
