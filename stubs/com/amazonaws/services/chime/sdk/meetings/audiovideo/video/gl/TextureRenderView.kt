package com.amazonaws.services.chime.sdk.meetings.audiovideo.video.gl

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * Stand-in for the Amazon Chime SDK's TextureRenderView (not served; a media device): a plain
 * View in the tile's place; no video reaches it here.
 */
open class TextureRenderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), EglVideoRenderView {

    var eglCoreFactory: EglCoreFactory? = null
        private set

    override fun init(eglCoreFactory: EglCoreFactory) {
        this.eglCoreFactory = eglCoreFactory
    }

    override fun release() {
        eglCoreFactory = null
    }
}
