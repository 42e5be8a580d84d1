package com.zalviren.carbon.model.base

import android.view.View

/**
 * Owns a video chat tile; told when the tile's video view is ready to show the stream of [tileId].
 */
interface TileOwner {
    fun onVideoViewReadyForVideo(videoView: View, tileId: Int)
}
