package com.amazonaws.services.chime.sdk.meetings.audiovideo.video.gl

import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoRenderView

/** Stand-in for the Amazon Chime SDK's EglVideoRenderView (not served; a media device): a render view that needs the GL context first. */
interface EglVideoRenderView : VideoRenderView {
    fun init(eglCoreFactory: EglCoreFactory)
    fun release()
}
