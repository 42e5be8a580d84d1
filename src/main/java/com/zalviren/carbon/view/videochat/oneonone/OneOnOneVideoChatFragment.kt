/*
 * Hosts a one-on-one video chat. Its Builder copies a video chat id and a conversation id onto the
 * fragment. The injected presenter joins that chat, and the fragment then builds a one-on-one grid
 * for the meeting configuration. Opening messages goes through the presenter first, and both ids
 * are exposed through variable holders with setters.
 */
package com.zalviren.carbon.view.videochat.oneonone

import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionConfiguration
import com.zalviren.carbon.R
import com.zalviren.carbon.dagger.controller.home.videochat.VideoChatModule
import com.zalviren.carbon.view.home.HomeActivity
import com.zalviren.carbon.view.home.pages.chatkit.message.MessageListToolbarFragment
import com.zalviren.carbon.view.videochat.base.BaseVideoChatFragment
import com.zalviren.carbon.view.videochat.base.grid.BaseVideoChatGridFragment
import com.zalviren.carbon.view.videochat.oneonone.grid.OneOnOneVideoChatGridFragment
import com.drarerex.frame.model.VariableHolder
import com.drarerex.frame.provider.helper.ResourceHelper
import com.drarerex.frame.provider.widget.OnAsyncSetter

import javax.inject.Inject

import kotlin.properties.Delegates

class OneOnOneVideoChatFragment : BaseVideoChatFragment<OneOnOneVideoChatFragmentView, OneOnOneVideoChatPresenter>(), OneOnOneVideoChatFragmentView {

    @Inject
    internal lateinit var presenterOneOnOneVideoChat: OneOnOneVideoChatPresenter

    /**
     * Nullable; until the Builder sets it, joinVideoChat does nothing.
     */
    private var videoChatId: Long? = null

    /**
     * Defaults to "-1" when no conversation id was given; the presenter reads it back through
     * getConversationId.
     */
    private var conversationId: String = "-1"

    override fun getConversationId(): String = conversationId

    override fun initPresenter(): OneOnOneVideoChatPresenter = presenterOneOnOneVideoChat

    override fun initDagger() {
        super.initDagger()
        // Fills presenterOneOnOneVideoChat from the home component's video chat subcomponent; as
        // it is lateinit, reading it before this runs throws.
        HomeActivity.homeControllerComponent.createVideoChatSubComponent(VideoChatModule()).inject(this)
    }

    override fun initBackStackCountLimitOnBackPress(): Int = 1

    override fun joinVideoChat() {
        videoChatId?.let {
            presenter.joinVideoChat(it)
        }
    }

    override fun onSessionConnected() {
        super.onSessionConnected()
        textTitle.setText(ResourceHelper.getString(R.string.one_on_one_video_chat_title))
    }

    override fun buildGridFragment(meetingConfiguration: MeetingSessionConfiguration): BaseVideoChatGridFragment<*> {
        // Registers this fragment as the grid's owner.
        return OneOnOneVideoChatGridFragment.Builder()
                .meetingConfiguration(meetingConfiguration)
                .videoChatGridOwner(this)
                .build()
    }

    override fun initInternalPageForOpening(videoChatObserverType: String) {
        // Only the "chat" type acts: it asks the presenter for the conversation opener, which
        // leads back to openMessages; any other type is ignored.
        when (videoChatObserverType) {
            "chat" -> {
                presenterOneOnOneVideoChat.executeMessagesOpening(conversationId)
            }
        }
    }

    override fun openMessages(minCreatedAt: Long) {
        // minCreatedAt comes from the presenter's ConversationOpener and is passed to the message
        // list together with the from-video-chat flag.
        openFragment(MessageListToolbarFragment.Builder()
                .conversationId(conversationId)
                .isFromVideoChat(true)
                .minCreatedAt(minCreatedAt)
                .build())
    }

    override fun willSaveVariables(): MutableList<VariableHolder> {
        // Each holder pairs a current value with a setter that writes a value back into this
        // fragment; the casts throw if a value of another type is supplied.
        val variableHolders = super.willSaveVariables()

        variableHolders.add(VariableHolder(videoChatId, object : OnAsyncSetter<Any> {
            override fun onObjectResult(input: Any) {
                videoChatId = input as Long
            }
        }))

        variableHolders.add(VariableHolder(conversationId, object : OnAsyncSetter<Any> {
            override fun onObjectResult(input: Any) {
                conversationId = input as String
            }
        }))

        return variableHolders
    }

    override fun initBaseView(): OneOnOneVideoChatFragmentView = this

    class Builder : BaseVideoChatFragment.Builder<OneOnOneVideoChatFragment>() {

        private var conversationId: String = "-1"
        /**
         * Delegates.notNull makes build() throw IllegalStateException if videoChatId() was never
         * called, whereas conversationId falls back to "-1".
         */
        private var videoChatId by Delegates.notNull<Long>()

        fun conversationId(conversationId: String): Builder {
            this.conversationId = conversationId
            return this
        }

        fun videoChatId(videoChatId: Long): Builder {
            this.videoChatId = videoChatId
            return this
        }

        override fun initClass(): Class<OneOnOneVideoChatFragment> = OneOnOneVideoChatFragment::class.java

        override fun build(): OneOnOneVideoChatFragment {
            // The base builder creates the instance, and both ids are then copied onto it
            // directly.
            val fragment = super.build()
            fragment.videoChatId = videoChatId
            fragment.conversationId = conversationId
            return fragment
        }
    }
}
