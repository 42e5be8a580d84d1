/*
 * Contract for the community list presenter. It redeclares members of EventListPresenter without
 * adding any of its own.
 */
package com.zalviren.carbon.view.home.pages.events.list.community

import com.zalviren.carbon.view.home.pages.events.list.EventListPresenter
import com.drarerex.frame.view.base.BaseView

import io.reactivex.disposables.CompositeDisposable

interface CommunityListPresenter : EventListPresenter {
    override fun activityBackPressDelayed()

    override fun attachView(view: BaseView, compositeDisposable: CompositeDisposable)

    override fun detachView(retainInstance: Boolean)

    override fun getPageCount(): Int

    override fun initItemList()

    override fun isMoreDataFinished(): Boolean

    override fun loadMore()

    override fun refresh()
}
