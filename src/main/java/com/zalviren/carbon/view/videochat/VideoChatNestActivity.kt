/*
 * Hosts one video chat at a time in a single container, either as a one-on-one fragment or as a
 * video room fragment. The nested Builder writes the chat type into the launch intent, followed by
 * either the chat and conversation ids or the room's details. initExtras reads these back into
 * fields, and onActivityCreated then checks them and opens the matching fragment. When nothing
 * fits, it shows an error toast and finishes. The opened fragment is kept so that back presses
 * reach it first, and some fields are registered for restoring through willSaveVariables.
 */
package com.zalviren.carbon.view.videochat

import android.content.Intent
import android.os.Bundle

import com.zalviren.carbon.R
import com.zalviren.carbon.model.entity.VideoRoom
import com.zalviren.carbon.view.videochat.oneonone.OneOnOneVideoChatFragment
import com.zalviren.carbon.view.videochat.videoroom.VideoRoomVideoChatFragment
import com.drarerex.frame.model.VariableHolder
import com.drarerex.frame.provider.helper.FragmentHelper
import com.drarerex.frame.provider.widget.OnAsyncSetter
import com.drarerex.frame.view.activity.BaseActivity
import com.drarerex.frame.view.activity.BaseActivityPresenter
import com.drarerex.frame.view.activity.BaseActivityView
import com.drarerex.frame.view.activity.SimpleActivity
import com.drarerex.frame.view.fragment.BaseFragment

class VideoChatNestActivity : SimpleActivity<BaseActivityView, BaseActivityPresenter<BaseActivityView>>() {

    /**
     * "oneOnOne" and "videoRoom" each select a branch in onActivityCreated; any other value,
     * including the "-1" default, ends in the error path.
     */
    private var videoChatType: String? = null

    /**
     * Kept even when null, so onBackPressed knows whether a fragment can be offered the press.
     */
    private var openedFragment: BaseFragment<*, *>? = null

    private var videoChatId: Long? = null
    private var conversationId: String? = null

    private var videoRoomId: Long? = null
    private var videoRoomName: String = ""
    private var videoRoomComponentId: Long? = null
    private var videoRoomEventId: Long? = null
    /**
     * Parallel arrays from the Builder, where index i of both belongs to the same moderator; they
     * stay null when the room had no moderators.
     */
    private var videoRoomModeratorIds: LongArray? = null
    private var videoRoomModeratorUserIds: LongArray? = null
    private var shouldFetchVideoRoomAgain = false

    /**
     * Records the fragment before replacing, so the reference matches what is shown; a null input
     * clears the reference and leaves the container untouched.
     */
    private fun openFragment(inputFragment: BaseFragment<*, *>?) {
        openedFragment = inputFragment
        if (inputFragment != null) {
            replaceFragment(R.id.frame_video_chat_nest, inputFragment)
        }
    }

    override fun initExtras(extras: Bundle) {
        super.initExtras(extras)
        // Any type other than "oneOnOne", including a missing one, reads the video room keys; a
        // missing id comes back as -1, not null.
        videoChatType = extras.getString("videoChatType", "-1")
        if (videoChatType == "oneOnOne") {
            videoChatId = extras.getLong("videoChatId", -1)
            conversationId = extras.getString("conversationId", "-1")
        } else {
            videoRoomId = extras.getLong("videoRoomId", -1)
            videoRoomName = extras.getString("videoRoomName", "")
            videoRoomComponentId = extras.getLong("videoRoomComponentId", -1)
            videoRoomEventId = extras.getLong("videoRoomEventId", -1)
            videoRoomModeratorIds = extras.getLongArray("videoRoomModeratorIds")
            videoRoomModeratorUserIds = extras.getLongArray("videoRoomModeratorUserIds")
            shouldFetchVideoRoomAgain = extras.getBoolean("shouldFetchVideoRoomAgain")
        }
    }

    override fun initLayoutId(): Int {
        return R.layout.activity_video_chat_nest
    }

    /**
     * Example: type "oneOnOne", chat id 42 and conversation "abc" open the one-on-one fragment. If
     * the conversation extra was absent, it reads as "-1", nothing opens, and the activity shows
     * the error toast and finishes.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        var isCreationSuccessful = false
        videoChatType?.let {
            if (it == "oneOnOne") {
                videoChatId?.also {
                    if (it != -1L) {
                        conversationId?.also {
                            if (it != "-1") {
                                openFragment(
                                        OneOnOneVideoChatFragment.Builder()
                                                .conversationId(conversationId!!)
                                                .videoChatId(videoChatId!!)
                                                .build()
                                )
                                isCreationSuccessful = true
                            }
                        }
                    }
                }
            } else if (it == "videoRoom") {
                // These ids come from getLong in initExtras, so on this branch they hold a value,
                // possibly -1, and unlike the one-on-one branch -1 is not rejected.
                videoRoomId?.also {
                    videoRoomComponentId?.also {
                        // Without an event id nothing is opened, but the page stays open
                        openFragment(videoRoomEventId?.let {
                            VideoRoomVideoChatFragment.Builder()
                                    .shouldFetchVideoRoomAgain(shouldFetchVideoRoomAgain)
                                    .videoRoomId(videoRoomId!!)
                                    .videoRoomName(videoRoomName)
                                    .videoRoomModeratorIds(videoRoomModeratorIds)
                                    .videoRoomModeratorUserIds(videoRoomModeratorUserIds)
                                    .videoRoomName(videoRoomName)
                                    .componentId(videoRoomComponentId!!)
                                    .eventId(videoRoomEventId!!)
                                    .parentBaseContainerId(R.id.frame_video_chat_nest)
                                    .build()
                        })
                        isCreationSuccessful = true
                    }
                }
            }
        }
        if (!isCreationSuccessful) {
            showToast(R.string.error_generic)
            finishActivity()
        }
    }

    override fun onBackPressed() {
        // Copied into a local so the null check smart-casts. The fragment gets the press first;
        // the default handling runs only when there is no fragment or it reports the press as
        // unhandled.
        val openedFragment = this.openedFragment
        if (openedFragment == null || !FragmentHelper.handleBackPressed(openedFragment)) {
            super.onBackPressed()
        }
    }

    /**
     * Pairs each current value with a setter that writes it back when a value is delivered; the
     * casts expect the same types saved here. The room id, name, component id, event id and fetch
     * flag are not registered.
     */
    override fun willSaveVariables(): MutableList<VariableHolder> {
        return super.willSaveVariables().apply {
            add(VariableHolder(videoChatId, object : OnAsyncSetter<Any> {
                override fun onObjectResult(input: Any) {
                    videoChatId = input as Long
                }
            }))
            add(VariableHolder(videoChatType, object : OnAsyncSetter<Any> {
                override fun onObjectResult(input: Any) {
                    videoChatType = input as String
                }
            }))
            add(VariableHolder(conversationId, object : OnAsyncSetter<Any> {
                override fun onObjectResult(input: Any) {
                    conversationId = input as String
                }
            }))
            add(VariableHolder(videoRoomModeratorIds, object : OnAsyncSetter<Any> {
                override fun onObjectResult(input: Any) {
                    videoRoomModeratorIds = input as LongArray
                }
            }))
            add(VariableHolder(videoRoomModeratorUserIds, object : OnAsyncSetter<Any> {
                override fun onObjectResult(input: Any) {
                    videoRoomModeratorUserIds = input as LongArray
                }
            }))
        }
    }

    /**
     * Collects launch options, but addExtras writes only the keys that match videoChatType: the
     * room and event id for "videoRoom", and the chat and conversation ids otherwise.
     */
    class Builder : BaseActivity.CoreBuilder<Builder, VideoChatNestActivity>() {

        protected override fun initClass(): Class<VideoChatNestActivity> {
            return VideoChatNestActivity::class.java
        }

        /**
         * Defaults to "-1", which addExtras treats as one-on-one and onActivityCreated rejects.
         */
        private var videoChatType = "-1"
        private var videoChatId: Long? = null
        private var conversationId: String? = null
        private var videoRoom: VideoRoom? = null
        private var eventId: Long? = null
        private var shouldFetchVideoRoomAgain = false

        fun videoChatType(videoChatType: String) = apply { this.videoChatType = videoChatType }
        fun videoChatId(videoChatId: Long) = apply { this.videoChatId = videoChatId }
        fun conversationId(conversationId: String) = apply { this.conversationId = conversationId }
        fun videoRoom(videoRoom: VideoRoom) = apply { this.videoRoom = videoRoom }
        fun eventId(eventId: Long) = apply { this.eventId = eventId }
        fun shouldFetchVideoRoomAgain(shouldFetchVideoRoomAgain: Boolean) = apply { this.shouldFetchVideoRoomAgain = shouldFetchVideoRoomAgain }

        override fun addExtras(extras: Intent): Intent {
            val intent = super.addExtras(extras)
            intent.putExtra("videoChatType", videoChatType)
            if (videoChatType == "videoRoom") {
                videoRoom?.let {
                    // The moderator arrays are written only for a non-empty list; otherwise the
                    // keys are absent and initExtras reads null.
                    if (it.moderators != null && it.moderators!!.isNotEmpty()) {
                        val moderatorIds = ArrayList<Long>()
                        val moderatorUserIds = ArrayList<Long>()
                        // Example: moderators (id 3, user 10) and (id 5, user 12) give [3, 5] and
                        // [10, 12], aligned by index.
                        it.moderators!!.forEach {
                            moderatorIds.add(it.id)
                            moderatorUserIds.add(it.userId)
                        }
                        intent.putExtra("videoRoomModeratorIds", moderatorIds.toLongArray())
                        intent.putExtra("videoRoomModeratorUserIds", moderatorUserIds.toLongArray())
                    }
                    intent.putExtra("videoRoomId", it.id)
                    intent.putExtra("videoRoomName", it.name)
                    intent.putExtra("videoRoomComponentId", it.componentId)
                    // Written even when eventId was never set on the Builder.
                    intent.putExtra("videoRoomEventId", eventId)
                    intent.putExtra("shouldFetchVideoRoomAgain", shouldFetchVideoRoomAgain)
                }
            } else {
                intent.putExtra("videoChatId", videoChatId)
                intent.putExtra("conversationId", conversationId)
            }
            return intent
        }
    }

}
