/*
 * Shows one participant's video tile and keeps it in step with that participant's events. The
 * Builder builds the fragment and then sets its layout, EGL factory, audio/video facade and
 * participant, so these must be in place before the view is created. onViewCreated finds the cell
 * and the tile layout view. It then installs a VideoChatCallback on the participant, which
 * forwards each event to the layout view, and calls handleDetail to size the cell and bind the
 * participant. onVideoViewReadyForVideo gives a render view its EGL context and binds it to a tile
 * id. onDestroyView unbinds that tile and detaches the callback only if the participant still
 * holds this fragment's callback.
 */
package com.zalviren.carbon.view.videochat.base.grid.tile

import android.os.Bundle
import android.view.View
import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import com.amazonaws.services.chime.sdk.meetings.audiovideo.AudioVideoFacade
import com.amazonaws.services.chime.sdk.meetings.audiovideo.SignalStrength
import com.amazonaws.services.chime.sdk.meetings.audiovideo.VolumeLevel
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoRenderView
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileState
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.gl.EglCoreFactory
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.gl.EglVideoRenderView
import com.zalviren.carbon.R
import com.zalviren.carbon.model.base.TileOwner
import com.zalviren.carbon.model.entity.VideoChatParticipant
import com.zalviren.carbon.view.videochat.base.grid.delegation.VideoChatCallback
import com.zalviren.carbon.view.videochat.base.grid.tile.layout.VideoChatTileLayoutView
import com.drarerex.frame.provider.helper.Logger
import com.drarerex.frame.provider.utils.ViewUtils
import com.drarerex.frame.view.fragment.BaseFragment

/**
 * Base fragment for a video tile of a participant publishing video (local or remote),
 * binding the received video tile to its render view. The fragment is built using the builder.
 *
 * @param RenderViewT the video render view type of the tile.
 */
abstract class BaseVideoChatTileFragment<RenderViewT : EglVideoRenderView> :
    BaseFragment<BaseVideoChatTileFragmentView, BaseVideoChatTilePresenter>(),
    BaseVideoChatTileFragmentView, TileOwner {
    /**
     * initLayoutId returns this value. The Builder overwrites it when a different layout is given.
     */
    @LayoutRes private var layoutId = R.layout.fragment_video_chat_remote_tile
    protected var audioVideo: AudioVideoFacade? = null
    protected var eglCoreFactory: EglCoreFactory? = null
    protected var participant: VideoChatParticipant? = null
    /**
     * Kept only so onDestroyView can tell whether the participant's callback is still this
     * fragment's, or was replaced by another tile for the same participant.
     */
    private var tileCallback: VideoChatCallback? = null

    /**
     * Both views are assigned in onViewCreated. Any method that touches them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var videoCell: View
    lateinit var videoChatTileLayout: VideoChatTileLayoutView

    /**
     * Binds [VideoRenderView] to the provided [tileId] identifying associated video tile.
     *
     */
    override fun onVideoViewReadyForVideo(videoView: View, tileId: Int) {
        Logger.info(TAG, "binding video of participant: $participant")

        // Views that are not EglVideoRenderView are ignored. With no EGL factory nothing happens.
        // With no facade the view is initialised but not bound.
        if (videoView is EglVideoRenderView) {
            eglCoreFactory?.run {
                videoView.init(this)
                audioVideo?.bindVideoView(videoView as VideoRenderView, tileId)
            }
        }
    }

    /**
     * Binds remote/local video to a video tile.
     */
    @Synchronized private fun bindVideo(tileState: VideoTileState) {
        videoChatTileLayout.bindVideo(tileState)
    }

    /**
     * Removes remote/local video from a video tile.
     */
    @Synchronized private fun removeVideo() {
        videoChatTileLayout.removeVideo()
    }

    /**
     * Updates cell size to the participant's cell width and height.
     */
    @Synchronized protected fun updateParticipantCell() {
        // A null participant skips resizing. cellWidth and cellHeight are read when the posted
        // runnable runs, not when it is queued.
        participant?.run {
            videoCell.post {
                ViewUtils.setViewSize(videoCell, cellWidth, cellHeight)
                videoCell.invalidate()
            }
        }
    }

    override fun initPresenter(): BaseVideoChatTilePresenter {
        return BaseVideoChatTilePresenterImpl()
    }


    override fun initBaseView() = this

    override fun initLayoutId(): Int {
        return layoutId
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        videoCell = view.findViewById(R.id.fl_video_cell) as View

        videoChatTileLayout = view.findViewById(R.id.videoChatTileLayout) as VideoChatTileLayoutView
        videoChatTileLayout.setTileOwner(this)
        // Each override first calls the interface's empty default and then forwards the event to
        // this fragment's update methods.
        val callback = object : VideoChatCallback {
            override fun onVideoAdded() {
                super.onVideoAdded()
                Logger.debug(TAG, "onVideoAdded() called")
                // If the participant has no tile state yet, this event does nothing.
                participant?.tileState?.apply {
                    bindVideo(this)
                }
            }

            override fun onVideoRemoved() {
                super.onVideoRemoved()
                Logger.debug(TAG, "onVideoRemoved() called")
                removeVideo()
            }

            // Pause, resume, signal-strength and volume events run only the empty defaults, so the
            // tile does not change for them.
            override fun onVideoPaused() {
                super.onVideoPaused()

            }

            override fun onMute() {
                super.onMute()
                Logger.debug(TAG, "onMute() called attendeeId: ${participant?.attendeeId}")
                updateMuteState(true)
            }

            override fun onUnMute() {
                super.onUnMute()
                Logger.debug(TAG, "onUnMute() called attendeeId: ${participant?.attendeeId}")
                updateMuteState(false)
            }

            override fun onVideoResumed() {
                super.onVideoResumed()
            }

            override fun onVideoTileSizeChanged(width: Int, height: Int) {
                super.onVideoTileSizeChanged(width, height)
                updateVideoSize(width, height)
            }

            override fun onSignalStrengthChanged(signalStrength: SignalStrength) {
                super.onSignalStrengthChanged(signalStrength)
            }

            override fun onVolumeUpdate(volumeLevel: VolumeLevel) {
                super.onVolumeUpdate(volumeLevel)
            }

            override fun onParticipantInfoReceived() {
                super.onParticipantInfoReceived()
                updateParticipantInfo()
            }

            override fun onMirrorStatusChanged() {
                super.onMirrorStatusChanged()
                updateMirrorStatus()
            }

            override fun onActiveSpeakerStatusChanged(isActiveSpeaker: Boolean) {
                super.onActiveSpeakerStatusChanged(isActiveSpeaker)
                updateActiveSpeakerStatus(isActiveSpeaker)
            }

            override fun onViewReAttachedToWindow() {
                super.onViewReAttachedToWindow()
                // Reapplies the content size from the participant's current tile state. This
                // returns false and changes nothing when no tile state exists.
                updateVideoSize()
            }
        }
        // The callback is stored before it goes on the participant, so onDestroyView can later
        // compare it by identity. handleDetail runs last, after the views are resolved.
        tileCallback = callback
        participant?.videoChatCallback = callback
        handleDetail()
    }



    /**
     * Called when fragment is being destroyed. Unbinds the cell's [VideoRenderView] from the [AudioVideoFacade]
     * so that it's removed from the cell.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        participant?.run {
            tileState?.apply {
                // Only a participant with a tile state has a bound tile id to release.
                audioVideo?.unbindVideoView(tileId)
            }
            // An identity check, so a callback installed by a newer tile for the same participant
            // is left in place.
            if (videoChatCallback === tileCallback) {
                // Replaced with an empty callback, so later participant events reach no handler
                // from this destroyed view.
                videoChatCallback = object : VideoChatCallback {}
            }
        }
        tileCallback = null
    }

    /**
     * Called when the participant info is received.
     */
    private fun updateParticipantInfo() {
        videoChatTileLayout.updateParticipantProperties()
    }

    private fun updateMirrorStatus() {
        videoChatTileLayout.updateMirrorStatus()
    }

    /**
     * The default is computed at each call from participant.isSelected(). It is false when there
     * is no participant.
     */
    @Synchronized protected fun updateActiveSpeakerStatus(isActiveSpeaker: Boolean = participant?.isSelected()
            ?: false) {
        videoChatTileLayout.updateActiveSpeakerStatus(isActiveSpeaker)
    }

    /**
     * The default comes from participant.isMuted() at call time. It is false when there is no
     * participant.
     */
    @Synchronized protected fun updateMuteState(isMuted: Boolean = participant?.isMuted()
            ?: false) {
        videoChatTileLayout.updateMicrophoneStatus(isMuted)
    }

    override fun onResume() {
        super.onResume()
        videoChatTileLayout.onResume()
    }

    /**
     * Uses the stream's content size. For example, a 1280x720 tile state calls
     * updateVideoSize(1280, 720) and returns true, whatever the layout returns. It returns false
     * only when there is no tile state.
     */
    @Synchronized protected fun updateVideoSize(tileState: VideoTileState? = participant?.tileState): Boolean {
        if (tileState == null) {
            return false
        }
        updateVideoSize(tileState.videoStreamContentWidth, tileState.videoStreamContentHeight)
        return true
    }

    /**
     * Returns whatever the layout view reports for this size.
     */
    @Synchronized protected fun updateVideoSize(width: Int, height: Int): Boolean {
        return videoChatTileLayout.updateVideoSize(width, height)
    }

    /**
     * Subclasses that override this must call it. It sizes the cell first, then binds the
     * participant to the layout if one is set.
     */
    @CallSuper @Synchronized protected fun handleDetail() {
        updateParticipantCell()
        participant?.apply {
            videoChatTileLayout.bindParticipant(this)
        }
    }

    /**
     * Builder creates the required fragment and passes it the layout, render factory,
     * audio/video facade and participant.
     */
    abstract class Builder<RenderViewT : EglVideoRenderView, FragmentT : BaseVideoChatTileFragment<RenderViewT>>
        : CoreBuilder<Builder<RenderViewT, FragmentT>, FragmentT>() {

        /**
         * This default is the same as the fragment's own, so leaving layoutId unset keeps the
         * remote tile layout.
         */
        @LayoutRes private var layoutId = R.layout.fragment_video_chat_remote_tile
        private lateinit var eglCoreFactory: EglCoreFactory
        private lateinit var audioVideo: AudioVideoFacade
        private lateinit var participant: VideoChatParticipant


        fun layoutId(layoutId: Int): Builder<RenderViewT, FragmentT> {
            this.layoutId = layoutId
            return this
        }

        fun eglCoreFactory(eglCoreFactory: EglCoreFactory): Builder<RenderViewT, FragmentT> {
            this.eglCoreFactory = eglCoreFactory
            return this
        }

        fun audioVideoFacade(audioVideo: AudioVideoFacade): Builder<RenderViewT, FragmentT> {
            this.audioVideo = audioVideo
            return this
        }

        fun participant(participant: VideoChatParticipant): Builder<RenderViewT, FragmentT> {
            this.participant = participant
            return this
        }

        /**
         * The insider and animation flags are set before the base builder creates the fragment,
         * and the fields are copied onto it afterwards. If eglCoreFactory, audioVideo or
         * participant was never set, reading it here throws UninitializedPropertyAccessException.
         */
        override fun build(): FragmentT {
            isInsider(true)
            isAnimationActive(false)
            return super.build().also {
                it.layoutId = layoutId
                it.eglCoreFactory = eglCoreFactory
                it.audioVideo = audioVideo
                it.participant = participant
            }
        }
    }
}
