/*
 * Shows featured events by loading them from Realm through the event interactor and refilling the
 * view's list whenever the underlying query results change. attachView runs the first fetch.
 * During a fetch, the first results seen are stored in featuredEvents and given a change listener.
 * That listener calls executeListUpdate, which waits 750 ms on the main thread and then fetches
 * again. detachView or a RemoveChangeListenerEvent removes the listener and nulls the field, so a
 * later fetch can attach a new one. After the first successful load, a 3 s timer scrolls the view
 * to position 1 unless the user has already scrolled.
 */
package com.zalviren.carbon.view.home.pages.events.list.featured;

import androidx.annotation.NonNull;

import com.zalviren.carbon.model.entity.Event;
import com.zalviren.carbon.model.event.RemoveChangeListenerEvent;
import com.zalviren.carbon.model.realm.RealmFeaturedEvents;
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
import io.reactivex.observers.DisposableCompletableObserver;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class FeaturedEventListPresenterImpl extends EventListPresenterImpl<FeaturedEventListView> implements FeaturedEventListPresenter {

    /**
     * Results that currently carry the change listener; null means none is attached. Every method
     * that reads or writes this field is synchronized.
     */
    private RealmResults<RealmFeaturedEvents> featuredEvents;

    public FeaturedEventListPresenterImpl(EventInteractor eventInteractor) {
        super(eventInteractor);
    }

    /**
     * Only results passed while featuredEvents is null get a listener. Results from later fetches
     * are ignored, so at most one listener exists until removeChangeListener clears the field.
     */
    private synchronized void addChangeListener(RealmResults<RealmFeaturedEvents> featuredEvents) {
        if (this.featuredEvents == null) {
            this.featuredEvents = featuredEvents;
            this.featuredEvents
                    .addChangeListener(new RealmChangeListener<RealmResults<RealmFeaturedEvents>>() {
                        @Override
                        public void onChange(@NonNull RealmResults<RealmFeaturedEvents> events) {
                            // Every Realm change to the watched results schedules a delayed
                            // reload.
                            executeListUpdate();
                        }
                    });
            Logger.d(TAG, "fetchFeaturedEventList: changeListener added");
        }
    }

    private synchronized void executeListUpdate() {
        // Earlier list operations are cleared before the new timer is added, so each change
        // restarts the 750 ms wait rather than stacking reloads.
        clearListOperationsDisposable();

        addListOperationsDisposable(Completable.timer(750L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .andThen(fetchFeaturedEventList())
                .subscribeWith(new FillEventListSingleObserver() {
                    // The empty onStart replaces the base observer's start step for change-driven
                    // reloads only; the first load in attachView keeps it.
                    @Override
                    protected void onStart() {
                        // do nothing
                    }
                })
        );
    }

    /**
     * Queries featured events, registers the listener on the returned results, picks their last
     * RealmFeaturedEvents entry, and turns its events into an ArrayList via
     * RealmInteractorImpl.copyArrayListProperties.
     */
    private Single<ArrayList<Event>> fetchFeaturedEventList() {
        return eventInteractor.getFeaturedEvents(realm)
                .flatMap(events -> {
                    addChangeListener(events);
                    return Single.just(events);
                })
                .flatMap(this::getRealmFeaturedEvents)
                .flatMap(realmEvents -> Single.just(RealmInteractorImpl.copyArrayListProperties(realm, realmEvents.getEvents())));
    }

    /**
     * Emits the last element of the results. When the results are empty or the last element is
     * null, the Single fails with a NullPointerException, which reaches the subscribed observer's
     * onError.
     */
    private Single<RealmFeaturedEvents> getRealmFeaturedEvents(RealmResults<RealmFeaturedEvents> results) {
        return Single.create(e -> {
            if (ListUtils.isNotEmptyCollection(results)) {
                RealmFeaturedEvents lastFeaturedEvents = results.last();
                if (lastFeaturedEvents != null) {
                    e.onSuccess(lastFeaturedEvents);
                    return;
                }
            }
            e.onError(new NullPointerException("RealmFeaturedEvents is null"));
        });
    }

    private synchronized void removeChangeListener() {
        // Nulling the field after the listeners are removed lets the next fetch attach a fresh
        // listener.
        RealmInteractorImpl.removeAllChangeListeners(featuredEvents);
        featuredEvents = null;
    }

    @Override
    public void detachView(boolean isOrientationChange) {
        // The listener goes first so that no Realm change triggers a reload for a view that is
        // being detached.
        removeChangeListener();
        super.detachView(isOrientationChange);
    }

    @Subscribe
    protected synchronized void handleRemoveChangeListenerEvent(RemoveChangeListenerEvent removeChangeListenerEvent) {
        Logger.d(TAG, "handleRemoveChangeListenerEvent() called with: removeChangeListenerEvent = [" + removeChangeListenerEvent + "]");
        removeChangeListener();
    }

    @Override
    public void attachView(FeaturedEventListView view, CompositeDisposable disposable) {
        super.attachView(view, disposable);
        addDisposable(fetchFeaturedEventList()
                .subscribeWith(new FillEventListSingleObserver() {
                    @Override
                    public void onSuccess(ArrayList<Event> events) {
                        // The base observer fills the list first; the scroll is only scheduled
                        // after a successful load.
                        super.onSuccess(events);

                        // after a short delay, scroll to the selected position unless the user already scrolled
                        FeaturedEventListPresenterImpl.this.addDisposable(Completable.timer(3L, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                                .subscribeWith(new DisposableCompletableObserver() {
                                    @Override
                                    public void onComplete() {
                                        Logger.d(TAG, "onComplete() called");
                                        // Runs on the main thread 3 s after the load;
                                        // view.isScrolled() guards against moving the list away
                                        // from a position the user chose.
                                        if (!view.isScrolled()) view.goToSelectedPosition(1);
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        Logger.e(TAG, "onError: ", e);
                                    }
                                }));
                    }
                })
        );
    }
}
