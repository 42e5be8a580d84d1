/*
 * Declares the toolbar presenter contract for the live stream detail screen. It covers attaching
 * and detaching the view, a delayed back press, loading a stream by id and opening a given stream.
 */
package com.zalviren.carbon.view.home.pages.events.livestream

import com.zalviren.carbon.model.entity.LiveStream
import com.drarerex.frame.view.base.BaseView
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentPresenter
import io.reactivex.disposables.CompositeDisposable

interface LiveStreamDetailToolbarPresenter : BaseToolbarFragmentPresenter<LiveStreamDetailToolbarView> {

    override fun attachView(view: BaseView, disposable: CompositeDisposable)

    override fun detachView(retainInstance: Boolean)

    fun activityBackPressDelayed()

    /**
     * inputIsFirst decides whether this load may open the stream automatically.
     */
    fun fetchLiveStream(eventId: Long, liveStreamId: Long, inputIsFirst: Boolean)

    fun openLiveStream(liveStream: LiveStream)
}
