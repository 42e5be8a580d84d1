/*
 * Implements connection operations by calling ConnectionService through a Single that supplies the
 * service, turning JSON:API responses into Connection entities and storing them through
 * ConnectionHelper. Whole-list fetches zip each server list with the user's meetings from
 * MeetingInteractor before storing. Local queries read incoming or all connections from a
 * caller-supplied Realm. Built with realTimeUpdate, the constructor subscribes to the user's
 * connection node in the realtime database and reuses the fetch methods to refresh stored data.
 */
package com.zalviren.carbon.provider.network.interactor.connection;

import com.zalviren.carbon.model.entity.Connection;
import com.zalviren.carbon.model.entity.Meeting;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.model.entity.jsonapi.ConnectionJsonApi;
import com.zalviren.carbon.model.entity.realtime.RealTime;
import com.zalviren.carbon.model.request.BaseBookmarkRequest;
import com.zalviren.carbon.model.request.BaseNoteRequest;
import com.zalviren.carbon.model.request.ContactAttendeeRequest;
import com.zalviren.carbon.provider.helper.ChatHelper;
import com.zalviren.carbon.provider.helper.ConnectionHelper;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.manager.realtimedatabase.RealTimeManager;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.zalviren.carbon.provider.network.interactor.meeting.MeetingInteractor;
import com.zalviren.carbon.provider.network.service.ConnectionService;
import com.google.firebase.database.DatabaseReference;
import com.drarerex.frame.provider.widget.FrameCompletableObserver;
import com.drarerex.frame.provider.widget.OnAsyncGetter;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class ConnectionInteractorImpl implements ConnectionInteractor {

    /**
     * STATUS_PENDING is matched against the stored status field; the LIST_ values are passed to
     * the service to choose which list it returns.
     */
    static final String STATUS_PENDING = "pending";
    static final String LIST_ACCEPTED = "accepted";
    static final String LIST_INCOMING = "incoming";
    static final String LIST_OUTGOING = "outgoing";

    private final Single<ConnectionService> connectionServiceSingle;
    private final MeetingInteractor meetingInteractor;

    public ConnectionInteractorImpl(Single<ConnectionService> connectionServiceSingle, MeetingInteractor meetingInteractor,
                                    RealTimeManager realTimeManager) {
        // This form passes false, so it never registers realtime listeners and realTimeManager is
        // not read.
        this(connectionServiceSingle, meetingInteractor, realTimeManager, false);
    }

    /**
     * With realTimeUpdate, changes on the user's connection board reload the connections. A
     * session user must exist then.
     */
    public ConnectionInteractorImpl(Single<ConnectionService> connectionServiceSingle, MeetingInteractor meetingInteractor,
                                    RealTimeManager realTimeManager, boolean realTimeUpdate) {
        this.connectionServiceSingle = connectionServiceSingle;
        this.meetingInteractor = meetingInteractor;
        if (realTimeUpdate) {
            // The listeners sit under the v4 and user_dependent children of the realtime root;
            // initChangeListeners adds the user id and connection below that.
            initChangeListeners(realTimeManager.getDatabaseReference().child("v4").child("user_dependent"));
        }
    }

    private void initChangeListeners(DatabaseReference baseReference) {
        // The user is read once, so its id is fixed into the reference path; a later session
        // change does not move the listeners.
        User user = SessionManager.getCurrentUser();
        DatabaseReference connectionReference = baseReference.child(String.valueOf(user.getId())).child("connection");
        RealTimeManager.setUserBoardToLocal(connectionReference, ChatHelper.getNowForChat() + 1L, user.getId());
        // Two callbacks are given: the first reloads the three lists from the server, and the
        // second fetches the one connection whose id the RealTime entry carries. The returned
        // Completable is subscribed right away.
        RealTimeManager.addItemChangeListenersCompletable(connectionReference, Connection.class, RealTime.class,
                new OnAsyncGetter<Completable, RealTime>() {
                    @Override
                    public Completable onGet(RealTime realTime) {
                        // andThen runs the three reloads one after another; if one fails, the
                        // later ones do not run and the chain ends with that error. Passing false
                        // also fetches meetings for each list.
                        return getWholeAcceptedConnectionList(false).ignoreElement()
                                .andThen(getWholeIncomingConnectionList(false).ignoreElement())
                                .andThen(getWholeOutgoingConnectionList(false).ignoreElement());
                    }
                },
                new OnAsyncGetter<Completable, RealTime>() {
                    @Override
                    public Completable onGet(RealTime realTime) {
                        return getConnection(realTime.getId()).ignoreElement();
                    }
                },
                user, true, false)
                .subscribe(new FrameCompletableObserver());
    }

    /**
     * Fetches the user's connections of one list ("accepted", "incoming" or "outgoing") and
     * stores them with their meetings. With local, the meetings are left as stored.
     */
    private Single<List<Connection>> getWholeConnectionList(String status, boolean local) {
        // local=true swaps the meeting request for an empty list, but the connection list is still
        // fetched from the service either way.
        Single<List<Meeting>> meetings = local ? Single.just(new ArrayList<>()) : meetingInteractor.getUserMeetingList();
        // singleOrError takes the service's one emission and fails if it emits none or more than
        // one. zipWith waits for both sources and fails if either fails. The last flag, !local, is
        // true only when meetings were fetched.
        return connectionServiceSingle.flatMap(service -> service.getConnectionList(status).singleOrError())
                .zipWith(meetings, (list, meetingList) -> ConnectionHelper.loadConnectionList(
                        ConnectionHelper.convertConnectionList(list, meetingList), true, true, true, !local));
    }

    @Override
    public Single<List<Connection>> getWholeAcceptedConnectionList() {
        // The no-argument forms default to local=true, which skips the meeting request.
        return getWholeAcceptedConnectionList(true);
    }

    @Override
    public Single<List<Connection>> getWholeAcceptedConnectionList(boolean local) {
        return getWholeConnectionList(LIST_ACCEPTED, local);
    }

    @Override
    public Single<List<Connection>> getWholeIncomingConnectionList() {
        return getWholeIncomingConnectionList(true);
    }

    @Override
    public Single<List<Connection>> getWholeIncomingConnectionList(boolean local) {
        return getWholeConnectionList(LIST_INCOMING, local);
    }

    @Override
    public Single<List<Connection>> getWholeOutgoingConnectionList() {
        return getWholeOutgoingConnectionList(true);
    }

    @Override
    public Single<List<Connection>> getWholeOutgoingConnectionList(boolean local) {
        return getWholeConnectionList(LIST_OUTGOING, local);
    }

    private static Single<Connection> storeConnection(ConnectionJsonApi connectionJsonApi) {
        // A response that cannot be read becomes an error in the stream instead of a null item,
        // since a Single cannot emit null.
        Connection connection = Connection.fromConnectionJsonApi(connectionJsonApi);
        if (connection == null) {
            return Single.error(new NullPointerException("connection could not be read"));
        }
        // The three leading flags match those used for whole lists; the last is false, as for a
        // local list.
        return Single.just(ConnectionHelper.loadConnection(connection, true, true, true, false));
    }

    /** Answers on the main thread: the detail goes on with the database it opened there. */
    @Override
    public Single<Connection> getConnection(long connectionId) {
        // document.get() takes the primary resource out of the JSON:API document before storing.
        return connectionServiceSingle.flatMap(service -> service.getConnection(connectionId).singleOrError())
                .flatMap(document -> storeConnection(document.get()))
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Single<Connection> updateBookmarkStatus(long connectionId, boolean bookmark) {
        // Unlike getConnection, this method, updateNote and addConnection have no observeOn, so
        // the stored result arrives on the thread the service call emits on.
        return connectionServiceSingle.flatMap(service -> service.updateBookmarkStatus(connectionId, new BaseBookmarkRequest(bookmark)).singleOrError())
                .flatMap(document -> storeConnection(document.get()));
    }

    @Override
    public Single<Connection> updateNote(long connectionId, String note) {
        return connectionServiceSingle.flatMap(service -> service.updateNote(connectionId, new BaseNoteRequest(note)).singleOrError())
                .flatMap(document -> storeConnection(document.get()));
    }

    /**
     * Requests sent to the user that wait for an answer.
     */
    @Override
    public Single<RealmResults<Connection>> getIncomingConnections(Realm realm) {
        // fromCallable defers the query to subscription time on the subscribing thread, which must
        // be realm's own thread. A missing current user throws inside the callable and reaches the
        // subscriber as an error.
        return Single.fromCallable(() -> realm.where(Connection.class)
                .equalTo("status", STATUS_PENDING)
                .equalTo("targetId", SessionManager.getCurrentUser().getId())
                .findAll());
    }

    @Override
    public Single<RealmResults<Connection>> getConnections(Realm realm) {
        // Returns every stored connection, unfiltered by status or user.
        return Single.fromCallable(() -> realm.where(Connection.class).findAll());
    }

    @Override
    public Completable removeConnection(long attendeeId) {
        return connectionServiceSingle.flatMap(service -> service.removeConnection(attendeeId).singleOrError())
                .flatMapCompletable(response -> RealmInteractorImpl.continueWithRealmTransaction(realm -> {
                    Connection connection = ConnectionHelper.getConnectionByUserId(realm, attendeeId);
                    if (connection != null) {
                        RealmInteractorImpl.deleteCascade(realm, connection);
                    }
                }));
    }

    @Override
    public Single<Connection> addConnection(long attendeeId) {
        return connectionServiceSingle.flatMap(service -> service.addConnection(attendeeId).singleOrError())
                .flatMap(document -> storeConnection(document.get()));
    }

    @Override
    public Completable exportConnections(String email) {
        // This method and contactAttendee drop the service response and report only completion or
        // error; nothing is written to Realm.
        return connectionServiceSingle.flatMap(service -> service.exportConnections(email).singleOrError())
                .ignoreElement();
    }

    @Override
    public Completable contactAttendee(long eventId, long attendeeId, String message) {
        return connectionServiceSingle.flatMap(service -> service.contactAttendee(eventId, attendeeId, new ContactAttendeeRequest(message)).singleOrError())
                .ignoreElement();
    }
}
