/*
 * Loads a component's social accounts from Realm and keeps the shown list current. attachView
 * opens a Realm instance that every query here uses, and detachView removes the change listener
 * before closing it. Each load first sets the empty-state text from the component, then fetches
 * the accounts through the interactor. It registers a change listener on the first live results it
 * sees and sends a copied list to the view. Each later Realm change schedules a reload 750 ms
 * later on the main thread and drops any pending one. A RemoveChangeListenerEvent received through
 * @Subscribe removes the listener.
 */
package com.zalviren.carbon.view.home.pages.events.followus;

import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.model.entity.SocialAccount;
import com.zalviren.carbon.model.event.RemoveChangeListenerEvent;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.google.common.eventbus.Subscribe;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.widget.WorkerDisposableSingleObserver;
import com.drarerex.frame.view.fragment.list.BaseListFragmentPresenterImpl;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class FollowUsListPresenterImpl extends BaseListFragmentPresenterImpl<SocialAccount, FollowUsListView> implements FollowUsListPresenter {

    /**
     * Supplied through the constructor and used for every account query.
     */
    private final EventInteractor eventInteractor;

    /**
     * Open between attachView and detachView; every load runs its queries on it, so loads must
     * happen inside that window.
     */
    private Realm realm;
    /**
     * The live results being watched; null means no listener is registered yet or it has been
     * removed.
     */
    private RealmResults<SocialAccount> realmSocialAccounts;

    /**
     * Written by executeFollowUsList and read again by every delayed reload, so reloads always use
     * the last requested id.
     */
    private long componentId;

    @Override
    public void attachView(FollowUsListView view, CompositeDisposable compositeDisposable) {
        // The Realm is opened before the base attach runs, so it already exists for anything the
        // base attach triggers.
        realm = Realm.getDefaultInstance();

        super.attachView(view, compositeDisposable);
    }

    @Override
    public void detachView(boolean retainInstance) {
        // The listener is removed before the Realm closes because the watched results belong to
        // that instance.
        removeChangeListener();

        RealmInteractorImpl.closeRealmInstance(realm);

        super.detachView(retainInstance);
    }

    @Override
    public void executeFollowUsList(long componentId) {
        this.componentId = componentId;

        addDisposable(initFollowUsList().subscribeWith(new FollowUsListObserver()));
    }

    @Subscribe
    protected synchronized void handleRemoveChangeListenerEvent(RemoveChangeListenerEvent removeChangeListenerEvent) {
        Logger.log(TAG, "handleRemoveChangeListenerEvent() called with: removeChangeListenerEvent = [" + removeChangeListenerEvent + "]");

        removeChangeListener();
    }

    private Single<ArrayList<SocialAccount>> initFollowUsList() {
        // Runs on subscription: it looks up the component by id and sets the empty-state text only
        // if the component exists; a missing component skips the text and the load goes on.
        return Completable.create(emitter -> {
            Component component = RealmInteractorImpl.getAndCopyFromRealmById(realm, Component.class, componentId);
            if (component != null) {
                view.setNoDataText(component);
            }

            // Completing is what lets andThen subscribe to the account query; the result is then
            // passed through copySocialAccounts.
            emitter.onComplete();
        }).andThen(eventInteractor.getComponentSocialAccountList(realm, componentId)).flatMap(this::copySocialAccounts);
    }

    /**
     * Only the first results get a listener; while one is registered, later loads leave it alone,
     * so repeated reloads do not stack listeners.
     */
    private synchronized void addChangeListener(RealmResults<SocialAccount> realmSocialAccounts ) {
        if ( this.realmSocialAccounts == null ) {
            this.realmSocialAccounts = realmSocialAccounts;

            this.realmSocialAccounts.addChangeListener( executeListUpdateListener() );
        }
    }

    private synchronized void removeChangeListener() {
        // The field is cleared after removal, so the next load registers a listener again.
        RealmInteractorImpl.removeAllChangeListeners( realmSocialAccounts );

        realmSocialAccounts = null;
    }

    private Single<ArrayList<SocialAccount>> copySocialAccounts(RealmResults<SocialAccount> socialAccounts ) {
        // The live results stay registered for changes, while the view gets the list produced by
        // copyArrayListProperties.
        addChangeListener( socialAccounts );

        return Single.just( RealmInteractorImpl.copyArrayListProperties(realm, socialAccounts) );
    }

    private RealmChangeListener<RealmResults<SocialAccount>> executeListUpdateListener() {
        return results -> executeListUpdate();
    }

    // Reloads the list shortly after a realm change, dropping any pending reload.
    private synchronized void executeListUpdate() {
        clearListOperationsDisposable();

        // For example, three changes 200 ms apart cancel the first two timers, so one reload runs
        // 750 ms after the last change. That reload goes through the listener-management path
        // again.
        addListOperationsDisposable(Completable.timer(750L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .andThen( initFollowUsList() )
                .subscribeWith( new FollowUsListObserver() )
        );
    }

    public FollowUsListPresenterImpl(EventInteractor eventInteractor) {
        this.eventInteractor = eventInteractor;
    }

    /**
     * Handles every load: the base observer gets the view and true. On success it fills the list,
     * and on error it switches the view to its error state after the base handling.
     */
    private final class FollowUsListObserver extends WorkerDisposableSingleObserver<ArrayList<SocialAccount>> {

        private FollowUsListObserver() {
            super(FollowUsListPresenterImpl.this.view, true);
        }

        @Override
        public void onSuccess(ArrayList<SocialAccount> socialAccounts) {
            super.onSuccess(socialAccounts);

            FollowUsListPresenterImpl.this.view.fillItemList(socialAccounts);
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);

            FollowUsListPresenterImpl.this.view.onErrorState();
        }
    }
}
