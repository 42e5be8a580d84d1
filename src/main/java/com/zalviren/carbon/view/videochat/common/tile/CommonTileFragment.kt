/*
 * A video chat grid tile rendered through TextureRenderView, whose Builder supplies this class so
 * the base builder can create instances.
 */
package com.zalviren.carbon.view.videochat.common.tile

import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.gl.TextureRenderView
import com.zalviren.carbon.view.videochat.base.grid.tile.BaseVideoChatTileFragment

class CommonTileFragment : BaseVideoChatTileFragment<TextureRenderView>() {

    class Builder : BaseVideoChatTileFragment.Builder<TextureRenderView, CommonTileFragment>() {
        override fun initClass(): Class<CommonTileFragment> = CommonTileFragment::class.java
    }

}
