package com.zalviren.carbon.view.home.pages.events.list.past

import androidx.recyclerview.widget.RecyclerView
import com.zalviren.carbon.R
import com.zalviren.carbon.model.entity.Event
import com.zalviren.carbon.view.home.pages.events.list.EventListFragment
import com.zalviren.carbon.view.home.pages.events.list.adapter.EventListAdapter
import com.drarerex.frame.view.helper.MultiStateFrameLayout
import javax.inject.Inject

class PastEventListFragment : EventListFragment<EventListAdapter, PastEventListView, PastEventListPresenter>(), PastEventListView {
    @Inject
    lateinit var presenterPastEventList: PastEventListPresenter

    override fun initDagger() {
        super.initDagger()
        eventsSubComponent.inject(this)
    }

    override fun initLayoutId(): Int = R.layout.fragment_event_list

    override fun initMultiStateLayout(): MultiStateFrameLayout = stateFrameLayout

    override fun initPresenter(): PastEventListPresenter = presenterPastEventList

    override fun initRecyclerAdapter(): EventListAdapter = EventListAdapter(itemClickListener)

    override fun initBaseView(): PastEventListFragment = this

    class Builder : EventListFragment.EventListBuilder<Builder, PastEventListFragment>() {
        override fun initClass(): Class<PastEventListFragment> = PastEventListFragment::class.java
    }
}
