package com.zalviren.carbon.view.home.pages.events.list;

import androidx.annotation.NonNull;

import com.zalviren.carbon.model.entity.Event;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.drarerex.frame.view.fragment.list.BaseListFragmentPresenterImpl;
import com.drarerex.frame.provider.widget.WorkerDisposableSingleObserver;

import io.reactivex.disposables.CompositeDisposable;
import io.realm.Realm;

import java.util.ArrayList;

/**
 * The base of the Realm-backed event lists. A Realm is held open while the view is attached; the
 * subclasses read their events from it and fill the view through FillEventListSingleObserver.
 * The lists come whole from Realm, so there is never a further page.
 */
public abstract class EventListPresenterImpl<V extends EventListView> extends BaseListFragmentPresenterImpl<Event, V> implements EventListPresenter {

    protected final EventInteractor eventInteractor;

    protected Realm realm;

    public EventListPresenterImpl(EventInteractor eventInteractor) {
        this.eventInteractor = eventInteractor;
    }

    @Override
    public void attachView(@NonNull V view, @NonNull CompositeDisposable compositeDisposable) {
        if (realm == null || realm.isClosed()) {
            realm = Realm.getDefaultInstance();
        }
        super.attachView(view, compositeDisposable);
    }

    @Override
    public void detachView(boolean retainInstance) {
        super.detachView(retainInstance);
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
        realm = null;
    }

    @Override
    public void initItemList() {
        super.initItemList();
        setMoreDataFinished(true);
    }

    @Override
    public void activityBackPressDelayed() {
        if (view != null) {
            view.activityBackPress();
        }
    }

    /**
     * Shows the loader while the list loads, then fills the view with the events. An error shows
     * the view's error state.
     */
    public class FillEventListSingleObserver extends WorkerDisposableSingleObserver<ArrayList<Event>> {

        public FillEventListSingleObserver() {
            super(view, true);
        }

        @Override
        protected void onStart() {
            super.onStart();
        }

        @Override
        public void onSuccess(ArrayList<Event> events) {
            super.onSuccess(events);
            setMoreDataFinished(true);
            fillItemList(events);
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            if (view != null) {
                view.onErrorState();
            }
        }
    }
}
