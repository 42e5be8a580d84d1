/*
 * Contract between the grid fragment and its presenter: it exposes the meeting's audio-video
 * facade and GL factory, plus paging calls that fill or refill the participant list.
 */
package com.zalviren.carbon.view.videochat.base.grid

import com.amazonaws.services.chime.sdk.meetings.audiovideo.AudioVideoFacade
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.gl.EglCoreFactory
import com.drarerex.frame.view.fragment.BaseFragmentPresenter

interface BaseVideoChatGridPresenter : BaseFragmentPresenter {
    val pageCount: Int
    val isMoreDataFinished: Boolean
    val eglCoreFactory: EglCoreFactory
    val audioVideoFacade: AudioVideoFacade
    fun initItemList()
    fun loadMore()
    fun refresh()
    fun activityBackPressDelayed()
}
