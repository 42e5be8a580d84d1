/*
 * Shows the featured events as a horizontal list, using its injected presenter and the shared
 * EventListAdapter. A drag listener records whether the user has moved the carousel, and the
 * presenter can read that through isScrolled. goToSelectedPosition scrolls the list by code.
 * Inside the events home, a retry reloads through that home's loadFeatured rather than through the
 * base retry.
 */
package com.zalviren.carbon.view.home.pages.events.list.featured

import androidx.recyclerview.widget.RecyclerView
import com.zalviren.carbon.view.home.pages.events.home.EventsHomeFragment
import com.zalviren.carbon.view.home.pages.events.list.EventListFragment
import com.zalviren.carbon.view.home.pages.events.list.adapter.EventListAdapter
import javax.inject.Inject

class FeaturedEventListFragment : EventListFragment<EventListAdapter, FeaturedEventListView, FeaturedEventListPresenter>(), FeaturedEventListView {
    @Inject
    lateinit var presenterFeaturedEventList: FeaturedEventListPresenter

    override fun initDagger() {
        // The base setup runs first. The injection after it fills presenterFeaturedEventList,
        // which initPresenter hands over, and reading that lateinit field before it is set throws.
        super.initDagger()
        eventsSubComponent.inject(this)
    }

    override fun initPresenter(): FeaturedEventListPresenter = presenterFeaturedEventList

    override fun initRecyclerAdapter(): EventListAdapter = EventListAdapter(itemClickListener)

    override fun initBaseView(): FeaturedEventListFragment = this

    private var scrolled = false

    override fun onViewCreated(view: android.view.View, savedInstanceState: android.os.Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only SCROLL_STATE_DRAGGING, which is a touch drag, sets the flag. The smooth scroll from
        // goToSelectedPosition passes through SCROLL_STATE_SETTLING, so it never counts as the
        // user scrolling. Nothing here resets the flag.
        initRecyclerView().addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) scrolled = true
            }
        })
    }

    /** The featured events run as a carousel. */
    override fun initRecyclerView(): RecyclerView = super.initRecyclerView().apply {
        // A layout manager already set on the view is kept, so the calls from onViewCreated and
        // goToSelectedPosition don't replace it.
        if (layoutManager == null) layoutManager = androidx.recyclerview.widget.LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
    }

    override fun isScrolled(): Boolean = scrolled

    /** The featured events are fetched again first: the events home puts a new list once they are stored. */
    override fun onRetry() {
        // Outside an EventsHomeFragment parent, the base retry runs instead.
        val home = parentFragment as? EventsHomeFragment ?: return super.onRetry()
        onLoadState()
        home.loadFeatured()
    }

    override fun goToSelectedPosition(position: Int) {
        // Positions past the end are ignored: with 4 items, position 4 does nothing.
        if (position < getItemCount()) initRecyclerView().smoothScrollToPosition(position)
    }

    class Builder : EventListFragment.EventListBuilder<Builder, FeaturedEventListFragment>() {
        override fun initClass(): Class<FeaturedEventListFragment> = FeaturedEventListFragment::class.java
    }
}
