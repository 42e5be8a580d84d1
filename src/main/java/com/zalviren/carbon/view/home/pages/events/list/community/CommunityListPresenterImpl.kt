/*
 * Presenter that loads communities through the event interactor from Realm. It copies the results
 * into an ArrayList, orders them and fills the list through FillEventListSingleObserver. The first
 * fetch also registers a Realm change listener. Each change schedules a reload after 750 ms on the
 * main thread, which first clears the list-operation disposables. The listener is removed on
 * detach or when a RemoveChangeListenerEvent arrives, and attachView starts the first fetch.
 */
package com.zalviren.carbon.view.home.pages.events.list.community

import com.zalviren.carbon.model.entity.Event
import com.zalviren.carbon.model.event.RemoveChangeListenerEvent
import com.zalviren.carbon.provider.helper.EventHelper
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor
import com.zalviren.carbon.view.home.pages.events.list.EventListPresenterImpl
import com.google.common.eventbus.Subscribe
import com.drarerex.frame.provider.helper.Logger

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.realm.RealmResults

import java.util.ArrayList
import java.util.concurrent.TimeUnit

class CommunityListPresenterImpl(eventInteractor: EventInteractor) : EventListPresenterImpl<CommunityListView>(eventInteractor), CommunityListPresenter {
    private var realmCommunityList: RealmResults<Event>? = null

    /**
     * Only the first RealmResults is kept. Reloads come back here too but are ignored while the
     * field is set, so at most one listener is registered until removeChangeListener clears the
     * field.
     */
    @Synchronized
    private fun addChangeListener(inputRealmEventList: RealmResults<Event>) {
        if (realmCommunityList == null) {
            realmCommunityList = inputRealmEventList
            inputRealmEventList.addChangeListener({ eventList -> executeListUpdate() })
        }
    }

    private fun executeFetchingCommunities() {
        addDisposable(fetchCommunityListTask().subscribeWith(FillEventListSingleObserver()))
    }

    @Synchronized
    private fun executeListUpdate() {
        // The list-operation disposables are cleared before the new timer chain is added to them.
        clearListOperationsDisposable()
        addListOperationsDisposable(Completable.timer(750, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .andThen(fetchCommunityListTask())
                .subscribeWith(object : FillEventListSingleObserver() {
                    override fun onStart() {
                        // Skips the base start handling
                    }
                }))
    }

    private fun fetchCommunityListTask(): Single<ArrayList<Event>> {
        // realm is used by the interactor query and by the copy below.
        return eventInteractor.getCommunityList(realm)
                .flatMap({ communityList ->
                    addChangeListener(communityList)
                    // The observer receives the ArrayList copy returned by
                    // copyArrayListProperties, not the live RealmResults.
                    Single.just<ArrayList<Event>>(RealmInteractorImpl.copyArrayListProperties(realm, communityList))
                })
                .flatMap(EventHelper::orderCommunityList)
    }

    @Synchronized
    private fun removeChangeListener() {
        RealmInteractorImpl.removeAllChangeListeners(realmCommunityList)
        realmCommunityList = null
    }

    override fun detachView(retainInstance: Boolean) {
        // The listener is removed before the base detach, so a Realm change after this point no
        // longer schedules a reload.
        removeChangeListener()

        super.detachView(retainInstance)
    }

    @Subscribe
    @Synchronized
    internal fun handleRemoveChangeListenerEvent(removeChangeListenerEvent: RemoveChangeListenerEvent) {
        Logger.d(TAG, "handleRemoveChangeListenerEvent() called with: removeChangeListenerEvent = [$removeChangeListenerEvent]")
        removeChangeListener()
    }

    override fun attachView(view: CommunityListView, compositeDisposable: CompositeDisposable) {
        // The base attach runs before the fetch, so the view is set before any result arrives.
        super.attachView(view, compositeDisposable)
        executeFetchingCommunities()
    }
}
