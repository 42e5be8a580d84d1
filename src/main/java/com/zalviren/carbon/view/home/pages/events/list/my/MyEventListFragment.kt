/*
 * Lists the user's own events through its injected presenter and the shared EventListAdapter.
 * Tapping an event posts an OpenEventLandingInHomeActivityEvent with the event's id on the event
 * bus, so the home can show that event's landing.
 */
package com.zalviren.carbon.view.home.pages.events.list.my

import com.zalviren.carbon.model.entity.Event
import com.zalviren.carbon.view.home.pages.events.list.EventListFragment
import com.zalviren.carbon.view.home.pages.events.list.adapter.EventListAdapter
import javax.inject.Inject

class MyEventListFragment : EventListFragment<EventListAdapter, MyEventListView, MyEventListPresenter>(), MyEventListView {
    @Inject
    lateinit var presenterMyEventList: MyEventListPresenter

    override fun initDagger() {
        // Injection follows the base setup, and initPresenter reads the lateinit field it fills.
        super.initDagger()
        eventsSubComponent.inject(this)
    }

    override fun initPresenter(): MyEventListPresenter = presenterMyEventList

    override fun initRecyclerAdapter(): EventListAdapter = EventListAdapter(itemClickListener)

    override fun initBaseView(): MyEventListFragment = this

    /** One of the user's own events is entered straight away: the home opens its landing. */
    override fun openEvent(event: Event) {
        com.drarerex.frame.view.base.BasePresenterImpl.getEventBusManager()
                .post(com.zalviren.carbon.model.event.OpenEventLandingInHomeActivityEvent(event.id))
    }

    class Builder : EventListFragment.EventListBuilder<Builder, MyEventListFragment>() {
        override fun initClass(): Class<MyEventListFragment> = MyEventListFragment::class.java
    }
}
