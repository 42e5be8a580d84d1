/*
 * Base of the event lists on the events home: it supplies the shared list layout, the state layout
 * and the recycler view, and opens a tapped event's overview in the parent container. The events
 * sub-component either comes from the builder or is made once from the home graph and then kept,
 * and it is handed on to the overview so both use one graph.
 */
package com.zalviren.carbon.view.home.pages.events.list

import androidx.recyclerview.widget.RecyclerView
import com.zalviren.carbon.R
import com.zalviren.carbon.dagger.controller.home.events.preview.EventsModule
import com.zalviren.carbon.dagger.controller.home.events.preview.EventsSubComponent
import com.zalviren.carbon.model.entity.Event
import com.zalviren.carbon.provider.helper.EventHelper
import com.zalviren.carbon.view.home.HomeActivity
import com.zalviren.carbon.view.home.pages.events.overview.EventOverviewFragment
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter
import com.drarerex.frame.view.fragment.BaseFragment
import com.drarerex.frame.view.fragment.list.BaseListFragment
import com.drarerex.frame.view.helper.MultiStateFrameLayout

/**
 * A list of events in the events home. A tapped event opens its overview in the home container;
 * the lists share the events subcomponent the home gives them.
 */
abstract class EventListFragment<A : BaseRecyclerAdapter<Event, *>, V : EventListView, P : EventListPresenter> :
        BaseListFragment<Event, RecyclerView, A, V, P>(), EventListView {

    /**
     * Internal so the builder can set it after building; null means none was given.
     */
    internal var eventsSubComponentHolder: EventsSubComponent? = null

    /** The one the builder gave, else one made from the home graph once. */
    val eventsSubComponent: EventsSubComponent
        get() = eventsSubComponentHolder
                ?: HomeActivity.getHomeControllerComponent().createEventsSubComponent(EventsModule())
                        .also { eventsSubComponentHolder = it }

    /**
     * Looked up on every access, so it throws through requireView when the fragment has no view.
     */
    val stateFrameLayout: MultiStateFrameLayout
        get() = requireView().findViewById(R.id.multiStateFrameLayout)

    protected val itemClickListener = object : BaseRecyclerAdapter.ItemClickListener<Event> {
        override fun onItemClicked(item: Event) {
            openEvent(item)
        }
    }

    /** The featured, my and past lists' layout. */
    override fun initLayoutId(): Int = R.layout.fragment_event_list

    override fun initMultiStateLayout(): MultiStateFrameLayout = stateFrameLayout

    override fun initRecyclerView(): RecyclerView = requireView().findViewById(R.id.recyclerView)

    protected open fun openEvent(event: Event) {
        // Passes on the same sub-component and parent container, so the overview injects from this
        // graph and stacks where this list lives.
        baseActivity.addFragment(parentBaseContainerId, EventOverviewFragment.Builder()
                .event(event)
                .eventId(event.id)
                .isCommunity(EventHelper.isEventCommunity(event))
                .eventsSubComponent(eventsSubComponent)
                .parentBaseContainerId(parentBaseContainerId)
                .build())
    }

    abstract class EventListBuilder<B : EventListBuilder<B, F>, F : EventListFragment<*, *, *>> : BaseFragment.CoreBuilder<B, F>() {
        private var eventsSubComponent: EventsSubComponent? = null

        /**
         * The cast to B holds because each concrete builder names itself as B.
         */
        @Suppress("UNCHECKED_CAST")
        fun eventsSubComponent(eventsSubComponent: EventsSubComponent): B {
            this.eventsSubComponent = eventsSubComponent
            return this as B
        }

        override fun build(): F {
            val fragment = super.build()
            // Copies null when eventsSubComponent was never called, leaving the fragment's getter
            // to create one later.
            fragment.eventsSubComponentHolder = eventsSubComponent
            return fragment
        }
    }
}
