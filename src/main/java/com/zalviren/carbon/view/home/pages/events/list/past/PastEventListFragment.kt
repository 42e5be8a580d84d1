/*
 * Lists past events with the shared EventListAdapter and an injected presenter, leaving all other
 * behaviour to EventListFragment; the nested Builder creates it.
 */
package com.zalviren.carbon.view.home.pages.events.list.past

import com.zalviren.carbon.view.home.pages.events.list.EventListFragment
import com.zalviren.carbon.view.home.pages.events.list.adapter.EventListAdapter
import javax.inject.Inject

class PastEventListFragment : EventListFragment<EventListAdapter, PastEventListView, PastEventListPresenter>(), PastEventListView {
    @Inject
    lateinit var presenterPastEventList: PastEventListPresenter

    override fun initDagger() {
        // The base setup runs before this fragment is injected, and presenterPastEventList is
        // lateinit, so it must be set before initPresenter hands it over.
        super.initDagger()
        eventsSubComponent.inject(this)
    }

    override fun initPresenter(): PastEventListPresenter = presenterPastEventList

    override fun initRecyclerAdapter(): EventListAdapter = EventListAdapter(itemClickListener)

    override fun initBaseView(): PastEventListFragment = this

    class Builder : EventListFragment.EventListBuilder<Builder, PastEventListFragment>() {
        override fun initClass(): Class<PastEventListFragment> = PastEventListFragment::class.java
    }
}
