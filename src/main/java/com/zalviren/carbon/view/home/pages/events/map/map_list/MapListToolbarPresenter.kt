/*
 * Declares the toolbar presenter contract for the map list screen. It covers attaching and
 * detaching the view, a delayed back press, and loading one region's lists by event and region id.
 */
package com.zalviren.carbon.view.home.pages.events.map.map_list

import com.drarerex.frame.view.base.BaseView
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentPresenter
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentView
import io.reactivex.disposables.CompositeDisposable

interface MapListToolbarPresenter : BaseToolbarFragmentPresenter<BaseToolbarFragmentView> {

    override fun attachView(view: BaseView, disposable: CompositeDisposable)

    override fun detachView(retainInstance: Boolean)

    fun activityBackPressDelayed()

    fun executeRegion(eventId: Long, regionId: Long)
}
