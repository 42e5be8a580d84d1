/*
 * Shows past events by querying RealmResults of Event through the interactor. The results are
 * turned into an ArrayList, ordered by EventHelper and passed to the view. The first results get a
 * change listener, and each change schedules a reload after 750 ms on the main thread. detachView
 * or a RemoveChangeListenerEvent removes the listener and nulls realmPastEvents, so the next fetch
 * attaches again. Events come straight from the query rather than from a wrapper's last entry, so
 * an empty result gives an empty list, not an error.
 */
package com.zalviren.carbon.view.home.pages.events.list.past;

import com.zalviren.carbon.model.entity.Event;
import com.zalviren.carbon.model.event.RemoveChangeListenerEvent;
import com.zalviren.carbon.provider.helper.EventHelper;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.zalviren.carbon.view.home.pages.events.list.EventListPresenterImpl;
import com.google.common.eventbus.Subscribe;
import com.drarerex.frame.provider.helper.Logger;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class PastEventListPresenterImpl extends EventListPresenterImpl<PastEventListView> implements PastEventListPresenter {

    /**
     * Results carrying the change listener, or null when none is attached. This field is only
     * accessed in synchronized methods.
     */
    private RealmResults<Event> realmPastEvents;

    public PastEventListPresenterImpl(EventInteractor eventInteractor) {
        super(eventInteractor);
    }

    /**
     * Stores and watches only the first results while the field is null; results from later
     * fetches are not tracked.
     */
    private synchronized void addChangeListener(RealmResults<Event> realmPastEvents) {
        if (this.realmPastEvents == null) {
            this.realmPastEvents = realmPastEvents;
            this.realmPastEvents
                    .addChangeListener((events) -> executeListUpdate());
        }
    }

    private void executeFetchingPastEvents() {
        // The first load is tracked by addDisposable and uses the default observer. Change-driven
        // reloads go through the list-operations disposable instead.
        addDisposable(fetchPastEventListTask()
                .subscribeWith(new FillEventListSingleObserver())
        );
    }

    private synchronized void executeListUpdate() {
        // Clearing earlier list operations first means a burst of changes restarts the 750 ms wait
        // rather than piling up reloads.
        clearListOperationsDisposable();

        addListOperationsDisposable(Completable.timer(750L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .andThen(fetchPastEventListTask())
                .subscribeWith(new FillEventListSingleObserver() {
                    @Override
                    protected void onStart() {
                        // do nothing
                    }
                })
        );
    }

    private Single<ArrayList<Event>> fetchPastEventListTask() {
        // Registers the listener on the query results, converts them with copyArrayListProperties,
        // then orders the list through EventHelper with the flag set to true.
        return eventInteractor.getPastEventList(realm)
                .flatMap(events -> {
                    addChangeListener(events);
                    return Single.just(RealmInteractorImpl.copyArrayListProperties(realm, events));
                })
                .flatMap(events -> EventHelper.orderEventList(events, true));
    }

    private synchronized void removeChangeListener() {
        RealmInteractorImpl.removeAllChangeListeners(realmPastEvents);
        realmPastEvents = null;
    }

    @Override
    public void detachView(boolean isOrientationChange) {
        // Removing the listener before the base detach keeps later Realm changes from reloading a
        // view that is leaving.
        removeChangeListener();
        super.detachView(isOrientationChange);
    }

    @Subscribe
    protected synchronized void handleRemoveChangeListenerEvent(RemoveChangeListenerEvent removeChangeListenerEvent) {
        Logger.d(TAG, "handleRemoveChangeListenerEvent() called with: removeChangeListenerEvent = [" + removeChangeListenerEvent + "]");
        removeChangeListener();
    }

    @Override
    public void attachView(PastEventListView view, CompositeDisposable disposable) {
        super.attachView(view, disposable);

        executeFetchingPastEvents();
    }
}
