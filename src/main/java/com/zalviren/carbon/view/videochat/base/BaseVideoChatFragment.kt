/*
 * Base for call screens, where subclasses decide how to join, which grid fragment to build and
 * which inner page a type opens. After the view is created and the chat button is wired,
 * joinVideoChat runs. Later the presenter calls startMeeting with the session configuration, which
 * puts the grid into frameVideoChatGrid and shows the title. Inner pages such as chat are added
 * over the call in frameVideoChatInner.
 */
package com.zalviren.carbon.view.videochat.base

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionConfiguration
import com.zalviren.carbon.R
import com.zalviren.carbon.model.entity.VideoChatParticipant
import com.drarerex.frame.view.fragment.BaseFragment

/** Hosts a call: the title, the tile grid, and a chat button whose badge marks unread messages. */
abstract class BaseVideoChatFragment<V : BaseVideoChatFragmentView, P : BaseVideoChatPresenter<V>> :
        BaseFragment<V, P>(), BaseVideoChatFragmentView {

    /**
     * Assigned in onViewCreated; touching it before then throws.
     */
    lateinit var textTitle: TextView
    private lateinit var badgeChat: View

    override fun initLayoutId(): Int = R.layout.fragment_video_chat

    abstract fun joinVideoChat()

    abstract fun buildGridFragment(meetingConfiguration: MeetingSessionConfiguration): BaseFragment<*, *>

    abstract fun initInternalPageForOpening(videoChatObserverType: String)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        textTitle = view.findViewById(R.id.textTitle)
        badgeChat = view.findViewById(R.id.viewVideoChatBadge)
        view.findViewById<View>(R.id.buttonVideoChatChat).setOnClickListener {
            // Opening chat clears its badge first; the click passes the literal type "chat".
            updateButtonBadge("chat", false)
            initInternalPageForOpening("chat")
        }
        joinVideoChat()
    }

    override fun startMeeting(meetingConfiguration: MeetingSessionConfiguration) {
        // replaceFragment swaps out any earlier grid, so a second call starts a fresh grid.
        replaceFragment(R.id.frameVideoChatGrid, buildGridFragment(meetingConfiguration))
        onSessionConnected()
    }

    open fun onSessionConnected() {
        textTitle.visibility = View.VISIBLE
    }

    override fun updateButtonBadge(type: String, show: Boolean) {
        // Only "chat" and "all" touch the chat badge, and any other type is ignored. True shows
        // the badge, while false sets it to GONE so it takes no space.
        if (type == "chat" || type == "all") badgeChat.visibility = if (show) View.VISIBLE else View.GONE
    }

    /** The grid's participants changed; a room hands them on to its chat. */
    open fun onParticipantListUpdated(participantList: List<VideoChatParticipant>) {
    }

    /** Opens a page such as the call's messages over the call. */
    fun openFragment(fragment: BaseFragment<*, *>) {
        addFragment(R.id.frameVideoChatInner, fragment)
    }

    abstract class Builder<F : BaseVideoChatFragment<*, *>> : CoreBuilder<Builder<F>, F>()
}
