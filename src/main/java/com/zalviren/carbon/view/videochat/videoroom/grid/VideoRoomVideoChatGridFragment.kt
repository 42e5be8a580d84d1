/*
 * Grid fragment for a video room's call, building one remote tile fragment per participant. Each
 * tile is wired to the presenter's EGL core factory and audio/video facade. Moderator ids reach
 * the fragment only through its Builder, which copies them onto the instance after the base
 * builder creates it. The grid presenter reads them back through getModeratorUserIds to decide who
 * is a moderator. initDagger injects the presenter that initPresenter returns, so injection must
 * run first.
 */
package com.zalviren.carbon.view.videochat.videoroom.grid

import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.gl.TextureRenderView
import com.zalviren.carbon.R
import com.zalviren.carbon.dagger.controller.home.videochat.VideoChatModule
import com.zalviren.carbon.model.entity.VideoChatParticipant
import com.zalviren.carbon.view.home.HomeActivity
import com.zalviren.carbon.view.videochat.base.grid.BaseVideoChatGridFragment
import com.zalviren.carbon.view.videochat.common.tile.CommonTileFragment
import com.drarerex.frame.provider.helper.Logger
import javax.inject.Inject

class VideoRoomVideoChatGridFragment : BaseVideoChatGridFragment<TextureRenderView>(), VideoRoomVideoChatGridFragmentView {

    @Inject
    internal lateinit var presenterVideoRoomVideoChatGrid: VideoRoomVideoChatGridPresenter

    /**
     * Starts as an empty array, so a fragment not set up through the Builder reports no
     * moderators.
     */
    private var videoRoomModeratorIds = longArrayOf()
    private var videoRoomModeratorUserIds = longArrayOf()

    override fun getModeratorIds(): LongArray {
        return videoRoomModeratorIds
    }

    override fun getModeratorUserIds(): LongArray {
        return videoRoomModeratorUserIds
    }

    override fun initDagger() {
        super.initDagger()
        HomeActivity.getHomeControllerComponent()
                .createVideoChatSubComponent(VideoChatModule())
                .inject(this)
    }

    /**
     * Synchronized on the fragment instance, so concurrent calls build tiles one at a time.
     */
    @Synchronized
    override fun buildFragment(participant: VideoChatParticipant): CommonTileFragment {
        Logger.info(TAG, "TileFragmentCallback::buildFragment(participant: $participant)")
        // Every tile uses the remote tile layout and shares the presenter's EGL core factory and
        // audio/video facade.
        return CommonTileFragment
                .Builder()
                .layoutId(R.layout.fragment_video_chat_remote_tile)
                .participant(participant)
                .eglCoreFactory(presenter.eglCoreFactory)
                .audioVideoFacade(presenter.audioVideoFacade)
                .build() as CommonTileFragment
    }

    override fun initPresenter(): VideoRoomVideoChatGridPresenter {
        return presenterVideoRoomVideoChatGrid
    }

    class Builder : BaseVideoChatGridFragment.Builder<VideoRoomVideoChatGridFragment>() {

        /**
         * Both setters must be called before build(); reading an unset lateinit array there throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var videoRoomModeratorIds: LongArray
        private lateinit var videoRoomModeratorUserIds: LongArray

        fun videoRoomModeratorIds(videoRoomModeratorIds: LongArray): Builder {
            this.videoRoomModeratorIds = videoRoomModeratorIds
            return this
        }

        fun videoRoomModeratorUserIds(videoRoomModeratorUserIds: LongArray): Builder {
            this.videoRoomModeratorUserIds = videoRoomModeratorUserIds
            return this
        }

        /**
         * The base builder returns the new fragment. The nested Builder can then write the
         * fragment's private moderator arrays directly.
         */
        override fun build(): VideoRoomVideoChatGridFragment {
            val fragment = super.build()
            fragment.videoRoomModeratorIds = videoRoomModeratorIds
            fragment.videoRoomModeratorUserIds = videoRoomModeratorUserIds
            return fragment
        }

        /**
         * Tells the base builder which fragment class to create.
         */
        override fun initClass(): Class<VideoRoomVideoChatGridFragment> {
            return VideoRoomVideoChatGridFragment::class.java
        }
    }
}
