/*
 * Shows the user's own events. They are fetched from Realm through the event interactor and the
 * list is reloaded 750 ms after each change to the query results. The listener is registered
 * through MyEventListResultsFunction, which calls back into registerChangeListener. After that,
 * the last RealmMyEvents entry's events are turned into an ArrayList and passed through
 * EventHelper.orderEventList before the view is filled. detachView or a RemoveChangeListenerEvent
 * removes the listener and nulls myEvents, so a later fetch attaches again.
 */
package com.zalviren.carbon.view.home.pages.events.list.my;

import androidx.annotation.NonNull;

import com.zalviren.carbon.model.entity.Event;
import com.zalviren.carbon.model.event.RemoveChangeListenerEvent;
import com.zalviren.carbon.model.realm.RealmMyEvents;
import com.zalviren.carbon.provider.helper.EventHelper;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.zalviren.carbon.view.home.pages.events.list.EventListPresenterImpl;
import com.google.common.eventbus.Subscribe;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.utils.ListUtils;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class MyEventListPresenterImpl extends EventListPresenterImpl<MyEventListView> implements MyEventListPresenter {

    /**
     * Results holding the change listener, or null when none is attached. This field is only
     * touched inside synchronized methods.
     */
    private RealmResults<RealmMyEvents> myEvents;

    public MyEventListPresenterImpl(EventInteractor eventInteractor) {
        super(eventInteractor);
    }

    /**
     * The null check limits this to one listener; results from later fetches pass through without
     * being stored.
     */
    private synchronized void addChangeListener(RealmResults<RealmMyEvents> myEvents) {
        if (this.myEvents == null) {
            this.myEvents = myEvents;
            this.myEvents
                    .addChangeListener(new RealmChangeListener<RealmResults<RealmMyEvents>>() {
                        @Override
                        public void onChange(@NonNull RealmResults<RealmMyEvents> events) {
                            executeListUpdate();
                        }
                    });
            Logger.d(TAG, "fetchMyEventList: changeListener added");
        }
    }

    private synchronized void executeListUpdate() {
        // Clearing earlier list operations first makes each change restart the 750 ms wait instead
        // of queuing several reloads.
        clearListOperationsDisposable();

        addListOperationsDisposable(Completable.timer(750L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .andThen(fetchMyEventList())
                .subscribeWith(new FillEventListSingleObserver() {
                    // Change-driven reloads skip the base observer's start step; the first load in
                    // attachView keeps it.
                    @Override
                    protected void onStart() {
                        // do nothing
                    }
                })
        );
    }

    /**
     * The map step registers the listener and passes the results on unchanged. The last
     * RealmMyEvents entry is then turned into an ArrayList and ordered by EventHelper with the
     * flag set to true.
     */
    private Single<ArrayList<Event>> fetchMyEventList() {
        return eventInteractor.getMyEvents(realm)
                .map(new MyEventListResultsFunction(this))
                .flatMap(this::getRealmMyEvents)
                .flatMap(realmEvents -> Single.just(RealmInteractorImpl.copyArrayListProperties(realm, realmEvents.getEvents())))
                .flatMap(events -> EventHelper.orderEventList(events, true));
    }

    /**
     * Fails with a NullPointerException when the results are empty or their last element is null;
     * otherwise emits that last element.
     */
    private Single<RealmMyEvents> getRealmMyEvents(RealmResults<RealmMyEvents> results) {
        return Single.create(e -> {
            if (ListUtils.isNotEmptyCollection(results)) {
                RealmMyEvents lastMyEvents = results.last();
                if (lastMyEvents != null) {
                    e.onSuccess(lastMyEvents);
                    return;
                }
            }
            e.onError(new NullPointerException("RealmMyEvents is null"));
        });
    }

    /**
     * This is declared to throw Exception, which is why registerChangeListener wraps the call.
     */
    private RealmResults attachAndReturnResults(RealmResults results) throws Exception {
        addChangeListener(results);
        return results;
    }

    private synchronized void removeChangeListener() {
        RealmInteractorImpl.removeAllChangeListeners(myEvents);
        myEvents = null;
    }

    @Override
    public void detachView(boolean isOrientationChange) {
        // The listener is dropped before the base detach, so no pending Realm change reloads a
        // departing view.
        removeChangeListener();
        super.detachView(isOrientationChange);
    }

    @Subscribe
    protected synchronized void handleRemoveChangeListenerEvent(RemoveChangeListenerEvent removeChangeListenerEvent) {
        Logger.d(TAG, "handleRemoveChangeListenerEvent() called with: removeChangeListenerEvent = [" + removeChangeListenerEvent + "]");
        removeChangeListener();
    }

    @Override
    public void attachView(MyEventListView view, CompositeDisposable disposable) {
        super.attachView(view, disposable);
        // The first load uses the default observer, with no follow-up scroll, unlike the featured
        // page.
        addDisposable(fetchMyEventList().subscribeWith(new FillEventListSingleObserver()));
    }

    /**
     * Public so MyEventListResultsFunction can reach it from another class. Any throwable from
     * attachAndReturnResults is rethrown as is, not wrapped.
     */
    public RealmResults registerChangeListener(RealmResults results) {
        try {
            attachAndReturnResults(results);
            return results;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates unchanged; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
