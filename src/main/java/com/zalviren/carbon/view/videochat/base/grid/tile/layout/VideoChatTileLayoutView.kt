package com.zalviren.carbon.view.videochat.base.grid.tile.layout

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileState
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.gl.TextureRenderView
import com.zalviren.carbon.R
import com.zalviren.carbon.core.CarbonApp
import com.drarerex.frame.provider.helper.Logger
import io.reactivex.android.schedulers.AndroidSchedulers
import com.zalviren.carbon.model.base.TileOwner
import com.zalviren.carbon.model.entity.User
import com.zalviren.carbon.model.entity.VideoChatParticipant
import com.zalviren.carbon.provider.helper.UserHelper

/**
 * One participant's tile: their video when there is a tile for it (the local one mirrored), else
 * their name; a microphone-off mark while muted and a frame while they speak.
 */
class VideoChatTileLayoutView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val renderView: TextureRenderView
    private val textName: TextView
    private val imageMuted: View
    private val frameActiveSpeaker: View
    private var tileOwner: TileOwner? = null
    private var participant: VideoChatParticipant? = null
    private var tileState: VideoTileState? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_video_chat_tile, this, true)
        renderView = findViewById(R.id.videoChatRenderView)
        textName = findViewById(R.id.textVideoChatName)
        imageMuted = findViewById(R.id.imageVideoChatMuted)
        frameActiveSpeaker = findViewById(R.id.viewVideoChatActiveSpeaker)
    }

    fun setTileOwner(tileOwner: TileOwner) {
        this.tileOwner = tileOwner
    }

    fun bindParticipant(participant: VideoChatParticipant) {
        this.participant = participant
        updateParticipantProperties()
        updateMicrophoneStatus(participant.isMuted())
        updateActiveSpeakerStatus(participant.isSelected())
        participant.tileState?.let { bindVideo(it) } ?: removeVideo()
    }

    /** Shows the tile's video: the owner binds the render view to it. */
    fun bindVideo(tileState: VideoTileState) {
        this.tileState = tileState
        renderView.visibility = View.VISIBLE
        updateMirrorStatus()
        updateVideoSize(tileState.videoStreamContentWidth, tileState.videoStreamContentHeight)
        tileOwner?.onVideoViewReadyForVideo(renderView, tileState.tileId)
    }

    fun removeVideo() {
        tileState = null
        renderView.visibility = View.GONE
    }

    /**
     * The participant's name, once the meeting has said who they are; someone not stored here is
     * fetched from the chat users, as a conversation's unknown members are.
     */
    fun updateParticipantProperties() {
        val userId = participant?.user?.userId?.toLongOrNull()
        val user = userId?.let { UserHelper.getUser(it) }
        textName.text = userId?.let { (user ?: User.getUnknownUser(it)).fullName } ?: ""
        if (userId != null && user == null) {
            CarbonApp.getInstance().appComponent.firestoreInteractor().getUsers(listOf(userId))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ users ->
                        val fetched = users.firstOrNull()
                        if (fetched != null && participant?.user?.userId?.toLongOrNull() == userId) textName.text = fetched.fullName
                    }, { Logger.e("VideoChatTileLayoutView", "updateParticipantProperties: ", it) })
        }
    }

    /** The local camera is shown as in a mirror. */
    fun updateMirrorStatus() {
        renderView.scaleX = if (tileState?.isLocalTile == true) -1f else 1f
    }

    fun updateActiveSpeakerStatus(isActiveSpeaker: Boolean) {
        frameActiveSpeaker.visibility = if (isActiveSpeaker) View.VISIBLE else View.GONE
    }

    fun updateMicrophoneStatus(isMuted: Boolean) {
        imageMuted.visibility = if (isMuted) View.VISIBLE else View.GONE
    }

    /** Back on screen, the video is bound again. */
    fun onResume() {
        tileState?.let { tileOwner?.onVideoViewReadyForVideo(renderView, it.tileId) }
    }

    /**
     * Fits the video of the given size in the tile, keeping its aspect; false when the size is
     * unknown or the tile has not been laid out.
     */
    fun updateVideoSize(width: Int, height: Int): Boolean {
        if (width <= 0 || height <= 0 || this.width <= 0 || this.height <= 0) {
            return false
        }
        val scale = minOf(this.width.toFloat() / width, this.height.toFloat() / height)
        renderView.layoutParams = (renderView.layoutParams as LayoutParams).apply {
            this.width = (width * scale).toInt()
            this.height = (height * scale).toInt()
        }
        return true
    }
}
