/*
 * Declares connection operations returning Rx types. They cover fetching the whole accepted,
 * incoming or outgoing list, each with a local-flag overload, plus fetching and updating one
 * connection, adding and removing, exporting by email and contacting an attendee. Two methods
 * query a Realm the caller supplies and return RealmResults tied to it.
 */
package com.zalviren.carbon.provider.network.interactor.connection;

import com.zalviren.carbon.model.entity.Connection;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

public interface ConnectionInteractor {

    Single<List<Connection>> getWholeAcceptedConnectionList();

    Single<List<Connection>> getWholeAcceptedConnectionList(boolean local);

    Single<List<Connection>> getWholeIncomingConnectionList();

    Single<List<Connection>> getWholeIncomingConnectionList(boolean local);

    Single<List<Connection>> getWholeOutgoingConnectionList();

    Single<List<Connection>> getWholeOutgoingConnectionList(boolean local);

    Single<Connection> getConnection(long connectionId);

    Single<Connection> updateBookmarkStatus(long connectionId, boolean bookmark);

    Single<Connection> updateNote(long connectionId, String note);

    Single<RealmResults<Connection>> getIncomingConnections(Realm realm);

    Single<RealmResults<Connection>> getConnections(Realm realm);

    Completable removeConnection(long attendeeId);

    Single<Connection> addConnection(long attendeeId);

    Completable exportConnections(String email);

    Completable contactAttendee(long eventId, long attendeeId, String message);
}
