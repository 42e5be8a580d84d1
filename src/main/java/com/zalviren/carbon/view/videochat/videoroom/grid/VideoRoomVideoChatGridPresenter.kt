/*
 * Contract for the video room grid presenter. It re-declares the base grid presenter's members
 * without adding new ones, giving the grid fragment a distinct type to inject.
 */
package com.zalviren.carbon.view.videochat.videoroom.grid

import com.zalviren.carbon.view.videochat.base.grid.BaseVideoChatGridPresenter
import com.drarerex.frame.view.base.BaseView
import io.reactivex.disposables.CompositeDisposable

interface VideoRoomVideoChatGridPresenter : BaseVideoChatGridPresenter {

    override val pageCount: Int

    override fun initItemList()

    override val isMoreDataFinished: Boolean

    override fun loadMore()

    override fun refresh()

    override fun activityBackPressDelayed()

    override fun detachView(shouldRetain: Boolean)

    override fun attachView(view: BaseView, compositeDisposable: CompositeDisposable)
}
