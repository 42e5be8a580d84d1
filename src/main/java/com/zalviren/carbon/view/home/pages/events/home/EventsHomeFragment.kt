/*
 * onViewCreated sets up the search list and buttons, registers on the event bus and calls
 * refreshFromBackend. That starts the featured and my-events fetches side by side. The featured
 * list is placed when its fetch ends, and the other lists are chosen from stored data once my
 * events end. Each list is a child fragment put into its own frame by addList. Every request is
 * kept in disposables, and onDestroyView clears them and leaves the bus. hasCommunity, found while
 * choosing lists, is passed on to the access code dialog.
 */
package com.zalviren.carbon.view.home.pages.events.home

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.common.eventbus.Subscribe
import com.zalviren.carbon.R
import com.zalviren.carbon.core.CarbonApp
import com.zalviren.carbon.dagger.controller.home.events.preview.EventsModule
import com.zalviren.carbon.dagger.controller.home.events.preview.EventsSubComponent
import com.zalviren.carbon.model.entity.Event
import com.zalviren.carbon.model.event.SearchQueryByVoiceEvent
import com.zalviren.carbon.provider.helper.EventHelper
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor
import com.zalviren.carbon.view.home.HomeActivity
import com.zalviren.carbon.view.home.pages.events.list.adapter.EventListAdapter
import com.zalviren.carbon.view.home.pages.events.list.community.CommunityListFragment
import com.zalviren.carbon.view.home.pages.events.list.featured.FeaturedEventListFragment
import com.zalviren.carbon.view.home.pages.events.list.my.MyEventListFragment
import com.zalviren.carbon.view.home.pages.events.list.past.PastEventListFragment
import com.zalviren.carbon.view.home.pages.events.overview.EventOverviewFragment
import com.zalviren.carbon.view.home.pages.events.search.accesscode.dialog.AccessCodeDialogFragment
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter
import com.drarerex.frame.provider.widget.FrameSingleObserver
import com.drarerex.frame.view.base.BasePresenterImpl
import com.drarerex.frame.view.fragment.BaseFragment
import com.drarerex.frame.view.fragment.BaseFragmentPresenter
import com.drarerex.frame.view.fragment.BaseFragmentView
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function3
import io.reactivex.schedulers.Schedulers
import io.realm.Realm

/**
 * Tab 0 when no event is entered: the search, the access code, and the featured list always; my
 * events when one is current or upcoming, the past list when one has ended, communities when the
 * user has one.
 */
class EventsHomeFragment : BaseFragment<BaseFragmentView, BaseFragmentPresenter>() {

    /**
     * Holds every request of this screen; onDestroyView clears it, so no callback reaches a
     * destroyed view, and clear keeps it usable when the view is created again.
     */
    private val disposables = CompositeDisposable()
    /**
     * Created on first use and then shared, the same instance, by every list, dialog and overview
     * opened from here.
     */
    private val eventsSubComponent: EventsSubComponent by lazy {
        HomeActivity.getHomeControllerComponent().createEventsSubComponent(EventsModule())
    }
    /**
     * Asked of the home controller component on every access; no reference is kept.
     */
    private val eventInteractor: EventInteractor
        get() = HomeActivity.getHomeControllerComponent().eventInteractor()
    private lateinit var searchAdapter: EventListAdapter
    /**
     * Stays false until showListsByContent succeeds, so an access code dialog opened earlier gets
     * false.
     */
    private var hasCommunity = false

    override fun initLayoutId(): Int = R.layout.fragment_events_home

    override fun initPresenter(): BaseFragmentPresenter? = null

    override fun initBaseView(): BaseFragmentView = this

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        searchAdapter = EventListAdapter(object : BaseRecyclerAdapter.ItemClickListener<Event> {
            override fun onItemClicked(item: Event) = openOverview(item)
        })
        view.findViewById<RecyclerView>(R.id.recyclerSearchResults).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = searchAdapter
        }
        view.findViewById<Button>(R.id.btnSearch).setOnClickListener {
            search(view.findViewById<EditText>(R.id.editSearch).text.toString())
        }
        view.findViewById<Button>(R.id.btnVoiceSearch).setOnClickListener { (requireActivity() as HomeActivity).startVoiceSearch() }
        view.findViewById<Button>(R.id.btnAccessCode).setOnClickListener { openAccessCodeDialog() }
        view.findViewById<Button>(R.id.btnReferApp).setOnClickListener { referApp() }
        // Registered here and unregistered in onDestroyView, so voice queries arrive only while
        // the view exists, which handleSearchQueryByVoice needs for requireView.
        BasePresenterImpl.getEventBusManager().register(this)
        refreshFromBackend()
    }

    /**
     * Featured and my events are fetched and stored; the featured list is put once its fetch has
     * stored them, and then follows the store by itself; the other lists are picked once my events are in.
     */
    private fun refreshFromBackend() {
        // The featured and my-events requests run at the same time; neither waits for the other.
        loadFeatured()
        disposables.add(eventInteractor.myEvents
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : FrameSingleObserver<List<Event>>() {
                    override fun onSuccess(events: List<Event>) {
                        super.onSuccess(events)
                        // The events themselves are not used here; the lists are chosen from what
                        // is stored.
                        showListsByContent()
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        // A failed fetch still chooses lists, from whatever is already stored.
                        showListsByContent()
                    }
                }))
    }

    /** Fetches and stores the featured events, then puts a featured list that reads them (also the list's Retry). */
    fun loadFeatured() {
        disposables.add(eventInteractor.featuredEvents
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : FrameSingleObserver<List<Event>>() {
                    override fun onSuccess(events: List<Event>) {
                        super.onSuccess(events)
                        // The featured list reads from the store, so it is placed after the fetch
                        // ends.
                        addFeaturedList()
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        // On failure the list is still placed and shows whatever is stored;
                        // calling loadFeatured again replaces it in the same frame.
                        addFeaturedList()
                    }
                }))
    }

    private fun addFeaturedList() {
        addList(R.id.frameFeaturedEvents, FeaturedEventListFragment.Builder().eventsSubComponent(eventsSubComponent)
                .parentBaseContainerId(parentBaseContainerId).build())
    }

    override fun onDestroyView() {
        // Leaves the bus before clearing requests, so no voice query starts a search while the
        // view is going away.
        BasePresenterImpl.getEventBusManager().unregister(this)
        disposables.clear()
        super.onDestroyView()
    }

    private fun showListsByContent() {
        // This Realm belongs to this call alone; doFinally closes it whether the zip succeeds,
        // fails or is disposed.
        val realm = Realm.getDefaultInstance()
        // The three answers map to indices 0 (current or upcoming), 1 (past) and 2 (community). If
        // any check fails, no list is added and hasCommunity keeps its old value. For true, false,
        // true, my events and communities are added and the past list is not.
        disposables.add(Single.zip(eventInteractor.hasCurrentAndUpcomingEvent(realm), eventInteractor.hasPastEvent(realm),
                eventInteractor.hasCommunity(realm), Function3<Boolean, Boolean, Boolean, BooleanArray> { a, b, c -> booleanArrayOf(a, b, c) })
                .doFinally { realm.close() }
                .subscribeWith(object : FrameSingleObserver<BooleanArray>() {
                    override fun onSuccess(has: BooleanArray) {
                        super.onSuccess(has)
                        if (has[0]) addList(R.id.frameMyEvents, MyEventListFragment.Builder().eventsSubComponent(eventsSubComponent)
                                .parentBaseContainerId(parentBaseContainerId).build())
                        if (has[1]) addList(R.id.framePastEvents, PastEventListFragment.Builder().eventsSubComponent(eventsSubComponent)
                                .parentBaseContainerId(parentBaseContainerId).build())
                        // Kept for the access code dialog.
                        hasCommunity = has[2]
                        if (has[2]) addList(R.id.frameCommunities, CommunityListFragment.Builder().eventsSubComponent(eventsSubComponent)
                                .parentBaseContainerId(parentBaseContainerId).build())
                    }
                }))
    }

    private fun addList(containerId: Int, list: BaseFragment<*, *>) {
        // replace keeps one list per frame when this runs again. commitAllowingStateLoss does not
        // throw when a result arrives after the state is saved, but the change may then be lost on
        // restore.
        childFragmentManager.beginTransaction()
                .replace(containerId, list)
                .commitAllowingStateLoss()
    }

    /** Results of the first page of an event search by text. */
    fun search(query: String) {
        // Asks for type "event", page 1. Only the result is moved to the main thread, and on error
        // the adapter is left as it was, so earlier results stay.
        disposables.add(eventInteractor.search(query, "event", 1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : FrameSingleObserver<List<Event>>() {
                    override fun onSuccess(events: List<Event>) {
                        super.onSuccess(events)
                        // The list is copied into an ArrayList for swapItems.
                        searchAdapter.swapItems(ArrayList(events))
                    }
                }))
    }

    @Subscribe
    fun handleSearchQueryByVoice(event: SearchQueryByVoiceEvent) {
        // The bus may post from any thread, so the text and the search run on the main thread, the
        // same as a tap on the search button.
        runOnMainThread {
            requireView().findViewById<EditText>(R.id.editSearch).setText(event.query)
            search(event.query)
        }
    }

    private fun openAccessCodeDialog() {
        // The dialog is told whether the user has a community and shares this screen's
        // subcomponent and container.
        AccessCodeDialogFragment.Builder()
                .hasCommunity(hasCommunity)
                .eventsSubComponent(eventsSubComponent)
                .parentBaseContainerId(parentBaseContainerId)
                .build()
                .show(childFragmentManager, "accessCode")
    }

    private fun openOverview(event: Event) {
        // The overview opens in the parent container; EventHelper decides whether it is shown as a
        // community.
        baseActivity.addFragment(parentBaseContainerId, EventOverviewFragment.Builder()
                .event(event)
                .eventId(event.id)
                .isCommunity(EventHelper.isEventCommunity(event))
                .eventsSubComponent(eventsSubComponent)
                .parentBaseContainerId(parentBaseContainerId)
                .build())
    }

    /** Shares the app with the user's referral identifier. */
    private fun referApp() {
        // On success the referral is tracked and a chooser shares the identifier as plain text; on
        // error nothing is shared.
        disposables.add(eventInteractor.referIdentifier
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : FrameSingleObserver<String>() {
                    override fun onSuccess(identifier: String) {
                        super.onSuccess(identifier)
                        CarbonApp.getInstance().appComponent.carbonTelemetryListener().trackAppRefer()
                        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, identifier), getString(R.string.refer_app)))
                    }
                }))
    }

    /**
     * Takes no options; the fragment reads everything it needs on its own.
     */
    class Builder : BaseFragment.CoreBuilder<Builder, EventsHomeFragment>() {
        override fun initClass(): Class<EventsHomeFragment> = EventsHomeFragment::class.java
    }
}
