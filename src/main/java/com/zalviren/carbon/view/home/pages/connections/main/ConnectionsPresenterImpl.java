/*
 * Loads the user's connections for the connections screen, shows incoming requests and friends,
 * and keeps the list current. initConnectionListTask is the single loading path: it reads incoming
 * connections, then all connections, and keeps only friends. When any friends exist, it also reads
 * the user's events for the toolbar. Realm change listeners on the connection results and on the
 * events object, plus UpdateConnectionListEvent, all lead to executeListUpdate, which waits and
 * reruns that task. The Realm opened in attachView serves every query and stays open until
 * detachView, which removes the listeners first and then closes it.
 */
package com.zalviren.carbon.view.home.pages.connections.main;

import androidx.annotation.NonNull;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.Connection;
import com.zalviren.carbon.model.entity.Event;
import com.zalviren.carbon.model.event.OpenConnectionRequestListEvent;
import com.zalviren.carbon.model.event.RemoveChangeListenerEvent;
import com.zalviren.carbon.model.event.UpdateConnectionEvent;
import com.zalviren.carbon.model.event.UpdateConnectionListEvent;
import com.zalviren.carbon.model.realm.RealmMyEvents;
import com.zalviren.carbon.provider.helper.AttendeeHelper;
import com.zalviren.carbon.provider.helper.ConnectionHelper;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.network.interactor.connection.ConnectionInteractor;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.zalviren.carbon.provider.network.interactor.meeting.MeetingInteractor;
import com.google.common.eventbus.Subscribe;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.utils.ListUtils;
import com.drarerex.frame.provider.widget.WorkerDisposableCompletableObserver;
import com.drarerex.frame.provider.widget.WorkerDisposableSingleObserver;
import com.drarerex.frame.view.fragment.list.BaseListFragmentPresenterImpl;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ConnectionsPresenterImpl extends BaseListFragmentPresenterImpl<Connection, ConnectionsView> implements ConnectionsPresenter {

    /**
     * Default Realm opened by attachView and closed by detachView; every query, copy and helper
     * call here uses it, so it must be set before initItemList or any add or remove call.
     */
    private Realm realm;
    /**
     * Live results watched by connectionsRealmChangeListener; a non-null value means the listener
     * is registered.
     */
    private RealmResults<Connection> connectionRealmResults;
    /**
     * Same role for the user's events object and realmMyEventsChangeListener.
     */
    private RealmMyEvents realmMyEvents;

    private final ConnectionInteractor connectionInteractor;
    private final EventInteractor eventInteractor;
    private final MeetingInteractor meetingInteractor;

    public ConnectionsPresenterImpl(ConnectionInteractor connectionInteractor, EventInteractor eventInteractor, MeetingInteractor meetingInteractor) {
        this.connectionInteractor = connectionInteractor;
        this.eventInteractor = eventInteractor;
        this.meetingInteractor = meetingInteractor;
    }

    @Override
    public void attachView(@NonNull ConnectionsView view, @NonNull CompositeDisposable operationsDisposable) {
        realm = Realm.getDefaultInstance();
        super.attachView(view, operationsDisposable);
    }

    /**
     * Registers only on the first call; later reloads pass new results that are ignored until
     * removeChangeListeners resets the field to null.
     */
    private synchronized void addConnectionListChangeListener(@NonNull RealmResults<Connection> realmResults) {
        if (connectionRealmResults == null) {
            this.connectionRealmResults = realmResults;
            connectionRealmResults.addChangeListener(connectionsRealmChangeListener);
        }
    }

    /**
     * Any change to the stored connections triggers the delayed reload without the refresh start
     * behaviour.
     */
    private final RealmChangeListener<RealmResults<Connection>> connectionsRealmChangeListener = connections -> {
        Logger.debug(TAG, "onChange() called with: connections = [" + connections + "]");
        executeListUpdate();
    };

    private synchronized void addEventListChangeListener(@NonNull RealmMyEvents realmMyEvents) {
        if (this.realmMyEvents == null) {
            this.realmMyEvents = realmMyEvents;
            RealmObject.addChangeListener(realmMyEvents, realmMyEventsChangeListener);
        }
    }

    private final RealmChangeListener<RealmMyEvents> realmMyEventsChangeListener = realmEventsMy -> {
        Logger.debug(TAG, "onChange() called with: realmEventsMy = [" + realmEventsMy + "]");
        executeListUpdate();
    };

    /**
     * A bus event that forces the same delayed reload as a Realm change.
     */
    @Subscribe
    public synchronized void handle(UpdateConnectionListEvent updateConnectionListEvent) {
        Logger.debug(TAG, "handle() called with: updateConnectionListEvent = [" + updateConnectionListEvent + "]");
        executeListUpdate();
    }

    private synchronized void executeListUpdate() {
        executeListUpdate(false);
    }

    @Subscribe
    protected synchronized void handleOpenConnectionRequestListEvent(OpenConnectionRequestListEvent openConnectionRequestListEvent) {
        Logger.debug(TAG, "handleOpenConnectionRequestListEvent() called with: openConnectionRequestListEvent = [" + openConnectionRequestListEvent + "]");
        view.openRequestListPage();
    }

    @Subscribe
    public synchronized void handleRemoveChangeListenerEvent(RemoveChangeListenerEvent removeChangeListenerEvent) {
        Logger.debug(TAG, "handleRemoveChangeListenerEvent() called with: removeChangeListenerEvent = [" + removeChangeListenerEvent + "]");
        removeChangeListeners();
    }

    /**
     * The event's object is cast to Connection, and only its user's id is used: it is passed with
     * the Realm and the event bus manager to update that attendee's interaction state.
     */
    @Subscribe
    protected synchronized void handleUpdateConnectionEvent(UpdateConnectionEvent updateConnectionEvent) {
        Logger.debug(TAG, "handleUpdateConnectionEvent() called with: updateConnectionEvent = [" + updateConnectionEvent + "]");
        Connection connection = (Connection) updateConnectionEvent.getObject();
        if (connection != null) {
            long attendeeId = connection.getUser().getId();
            AttendeeHelper.updateConnectionInteract(realm, eventBusManager, attendeeId);
        }
    }

    @Override
    public void initItemList() {
        // The base setup runs first; the list reaches the view only after the whole chain in
        // initConnectionListTask succeeds.
        super.initItemList();
        addDisposable(
                initConnectionListTask()
                        .subscribeWith(new WorkerDisposableSingleObserver<ArrayList<Connection>>(view, true) {
                            @Override
                            public void onSuccess(ArrayList<Connection> connections) {
                                super.onSuccess(connections);
                                ConnectionsPresenterImpl.this.view.fillItemList(connections);
                            }
                        })
        );
    }


    /**
     * Result: copies of the friend connections, delivered on the main thread. Along the way the
     * view receives the incoming requests and the toolbar events, and both change listeners are
     * registered.
     */
    private Single<ArrayList<Connection>> initConnectionListTask() {
        return connectionInteractor.getIncomingConnections(realm)
                .flatMap(realmResults -> Single.just(RealmInteractorImpl.copyArrayListProperties(realm, realmResults)))
                .flatMap(connectionList -> {
                    // This view call, like setupToolbar below, runs inside the chain before
                    // observeOn, so it runs on whatever thread the interactor emits on; only the
                    // final result is switched to the main thread.
                    view.fillIncomingConnections(connectionList);
                    return connectionInteractor.getConnections(realm);
                })
                .flatMap(realmResults -> {
                    // The listener goes on the live results, while the list passed on is the copy.
                    addConnectionListChangeListener(realmResults);
                    return Single.just(RealmInteractorImpl.copyArrayListProperties(realm, realmResults));
                })
                .toObservable()
                // emit the connections one by one so only friends are kept
                .flatMapIterable(connectionList -> connectionList)
                .filter(connection -> connection.isFriend())
                .toList()
                .map(ArrayList::new)
                .flatMap(friendConnectionList -> {
                    // With no friends, the events query is skipped, the events listener is never
                    // registered and the toolbar gets an empty list; for example, 5 connections
                    // with 0 friends give an empty list and an empty toolbar.
                    if (ListUtils.isNotEmptyCollection(friendConnectionList)) {
                        return eventInteractor.getMyEvents(realm)
                                .flatMap(realmResults -> {
                                            ArrayList<Event> eventList = new ArrayList<>();
                                            if (ListUtils.isNotEmptyCollection(realmResults)) {
                                                // Only the first RealmMyEvents result is read, and
                                                // its listener follows the same first-call-only rule
                                                // as the connections listener.
                                                RealmMyEvents realmEventsMy = realmResults.get(0);
                                                if (realmEventsMy != null) {
                                                    addEventListChangeListener(realmEventsMy);
                                                    List<Event> events = RealmInteractorImpl.copyArrayListProperties(realm, realmEventsMy.getEvents());
                                                    if (ListUtils.isNotEmptyCollection(events)) {
                                                        for (int i = 0, total = events.size(); i < total; i++) {
                                                            Event event = events.get(i);
                                                            // Events that are not successfully loaded are
                                                            // dropped; for example, 4 events with one not loaded
                                                            // give a toolbar of 3.
                                                            if (event.isSuccessfullyLoaded())
                                                                eventList.add(event);
                                                        }
                                                    }
                                                }
                                            }
                                            view.setupToolbar(eventList);
                                            return Single.just(friendConnectionList);
                                        }
                                );
                    } else {
                        view.setupToolbar(new ArrayList<>());
                        return Single.just(friendConnectionList);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Fetches the outgoing, incoming and accepted lists in that order. The outgoing and accepted
     * results are discarded here, and the incoming list goes straight to the view. After all three
     * complete, executeListUpdate(true) rebuilds the list; any failure ends the chain before the
     * rebuild.
     */
    @Override
    public void refresh() {
        super.refresh();
        addDisposable(
                connectionInteractor.getWholeOutgoingConnectionList().ignoreElement()
                        .andThen(connectionInteractor.getWholeIncomingConnectionList())
                        .flatMapCompletable(v -> {
                            // Wrapped in a new ArrayList so the view receives a list object of its
                            // own.
                            view.fillIncomingConnections(new ArrayList<>(v));
                            return connectionInteractor.getWholeAcceptedConnectionList().ignoreElement();
                        })
                        .subscribeWith(new WorkerDisposableCompletableObserver(view, true) {
                            @Override
                            public void onComplete() {
                                super.onComplete();
                                executeListUpdate(true);
                            }
                        })
        );
    }

    /**
     * Both fields are reset to null so the next initConnectionListTask registers its listeners
     * again; this runs on detach and on RemoveChangeListenerEvent.
     */
    private synchronized void removeChangeListeners() {
        RealmInteractorImpl.removeAllChangeListeners(connectionRealmResults);
        connectionRealmResults = null;

        RealmInteractorImpl.removeAllChangeListeners(realmMyEvents);
        realmMyEvents = null;
    }

    @Override
    public void detachView(boolean retainInstance) {
        // The listeners come off before the Realm closes, and the base detach runs last.
        removeChangeListeners();
        RealmInteractorImpl.closeRealmInstance(realm);
        super.detachView(retainInstance);
    }

    /**
     * With a stored connection for the attendee, removal goes to the server through the
     * interactor. The error snackbar shows only when the local helper returns false; failures of
     * the network path are left to the observer.
     */
    @Override
    public void removeConnection(long attendeeId) {
        Logger.debug(TAG, "removeConnection() called with: userId = [" + attendeeId + "]");
        Connection connection = ConnectionHelper.getConnectionByUserId(realm, attendeeId);
        boolean isDataExecuted = true;
        if (connection != null) {
            addDisposable(
                    connectionInteractor.removeConnection(attendeeId)
                            .subscribeWith(new WorkerDisposableCompletableObserver(view, true))
            );
        } else {
            // no stored connection: only the attendee's interaction state is updated locally
            isDataExecuted = AttendeeHelper.updateConnectionInteract(realm, eventBusManager, attendeeId);
        }
        if (!isDataExecuted)
            view.showSnackbarError(R.string.please_try_again);
    }

    @Override
    public void addConnection(long attendeeId) {
        Logger.debug(TAG, "addConnection() called with: userId = [" + attendeeId + "]");
        // The Single's result is not read here.
        addDisposable(
                connectionInteractor.addConnection(attendeeId)
                        .subscribeWith(new WorkerDisposableSingleObserver<>(view, true))
        );
    }

    @Override
    public void exportConnections(String email) {
        // On success a confirmation snackbar is shown; the export itself is done by the
        // interactor.
        addDisposable(
                connectionInteractor.exportConnections(email)
                        .subscribeWith(new WorkerDisposableCompletableObserver(view, true) {
                            @Override
                            public void onComplete() {
                                super.onComplete();
                                ConnectionsPresenterImpl.this.view.showSnackbar(R.string.export_connections_success);
                            }
                        })
        );
    }

    /**
     * Each call cancels the pending list operation and starts a new 750 ms main-thread timer
     * before running initConnectionListTask; for example, changes at 0 ms and 500 ms give a single
     * reload starting near 1250 ms.
     */
    private synchronized void executeListUpdate(boolean isRefresh) {
        clearListOperationsDisposable();
        // short delay so a burst of changes results in a single reload
        addListOperationsDisposable(
                Completable.timer(750L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                        .andThen(initConnectionListTask())
                        .subscribeWith(new WorkerDisposableSingleObserver<ArrayList<Connection>>(view, true) {
                            @Override
                            protected void onStart() {
                                // Only refresh-driven updates run the base onStart, so reloads
                                // triggered by Realm or bus changes skip it.
                                if (isRefresh)
                                    super.onStart();
                            }

                            @Override
                            public void onSuccess(ArrayList<Connection> connections) {
                                super.onSuccess(connections);
                                ConnectionsPresenterImpl.this.view.fillItemList(connections);
                            }
                        }));
    }
}
