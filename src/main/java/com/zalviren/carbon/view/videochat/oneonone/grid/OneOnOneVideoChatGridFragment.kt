/*
 * Fills a one-on-one call's grid with common tiles, building one tile fragment for a given
 * participant. Injection through the video chat subcomponent fills the grid presenter field, and
 * initPresenter hands that instance to the base grid. Each tile uses the remote-tile layout and
 * takes its EGL core factory and audio-video facade from the base's presenter.
 */
package com.zalviren.carbon.view.videochat.oneonone.grid

import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.gl.TextureRenderView
import com.zalviren.carbon.R
import com.zalviren.carbon.dagger.controller.home.videochat.VideoChatModule
import com.zalviren.carbon.model.entity.VideoChatParticipant
import com.zalviren.carbon.view.home.HomeActivity
import com.zalviren.carbon.view.videochat.base.grid.BaseVideoChatGridFragment
import com.zalviren.carbon.view.videochat.base.grid.BaseVideoChatGridPresenter
import com.zalviren.carbon.view.videochat.common.tile.CommonTileFragment
import javax.inject.Inject

/** The video grid of a one-on-one call: the caller and the callee, each on a common tile. */
class OneOnOneVideoChatGridFragment : BaseVideoChatGridFragment<TextureRenderView>() {

    @Inject
    internal lateinit var presenterOneOnOneVideoChatGrid: BaseVideoChatGridPresenter

    override fun initDagger() {
        super.initDagger()
        // Runs after the base's own injection; initPresenter reads the lateinit field, which
        // throws if this has not run yet.
        HomeActivity.getHomeControllerComponent()
                .createVideoChatSubComponent(VideoChatModule())
                .inject(this)
    }

    override fun buildFragment(participant: VideoChatParticipant): CommonTileFragment {
        // The layout is the same whatever the participant; the cast narrows the builder's base
        // return type to CommonTileFragment.
        return CommonTileFragment
                .Builder()
                .layoutId(R.layout.fragment_video_chat_remote_tile)
                .participant(participant)
                .eglCoreFactory(presenter.eglCoreFactory)
                .audioVideoFacade(presenter.audioVideoFacade)
                .build() as CommonTileFragment
    }

    override fun initPresenter(): BaseVideoChatGridPresenter = presenterOneOnOneVideoChatGrid

    class Builder : BaseVideoChatGridFragment.Builder<OneOnOneVideoChatGridFragment>() {
        /**
         * Names this class as the one the base builder works with.
         */
        override fun initClass(): Class<OneOnOneVideoChatGridFragment> = OneOnOneVideoChatGridFragment::class.java
    }
}
