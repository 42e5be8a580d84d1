/*
 * Stores attendee lists in Realm under a string key built from a holder type and two ids, creating
 * a holder on first insert and then clearing or appending its RealmList. The async methods wrap
 * their work in inTransaction, which opens the default Realm, runs one write transaction and
 * closes it when the Completable is subscribed. getAttendeeHolder and
 * removeWholeComponentAttendeeHolders instead use a Realm the caller already holds.
 */
package com.zalviren.carbon.provider.network.interactor.attendeeholder;

import androidx.annotation.Nullable;

import com.zalviren.carbon.model.entity.Attendee;
import com.zalviren.carbon.model.entity.AttendeeHolder;

import io.reactivex.Completable;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A holder is keyed by its type and two ids: (1, eventId, -1) for an event's attendee list,
 * (2, componentId, sessionId) for a session's participants.
 */
public class AttendeeHolderInteractorImpl implements AttendeeHolderInteractor {

    /**
     * Holders of TYPE_EVENT are kept by removeWholeComponentAttendeeHolders; NO_ID fills the
     * second id when a caller gives only one.
     */
    static final int TYPE_EVENT = 1;
    static final long NO_ID = -1;

    static String getHolderKey(int type, long firstId, long secondId) {
        // For example, type 1, first id 42 and no second id give 1:42:-1; the same triple always
        // gives the same key, which getAttendeeHolder matches against the id field.
        return type + ":" + firstId + ":" + secondId;
    }

    @Nullable
    @Override
    public AttendeeHolder getAttendeeHolder(Realm realm, int type, long firstId, long secondId) {
        return realm.where(AttendeeHolder.class).equalTo("id", getHolderKey(type, firstId, secondId)).findFirst();
    }

    private static Completable inTransaction(Realm.Transaction transaction) {
        // Nothing runs until subscription. Each subscriber gets its own default Realm, which
        // try-with-resources closes even if the transaction throws. executeTransaction cancels the
        // write on an exception and rethrows it into the Completable.
        return Completable.fromAction(() -> {
            try (Realm realm = Realm.getDefaultInstance()) {
                realm.executeTransaction(transaction);
            }
        });
    }

    @Override
    public Completable removeHolderAttendeesAsync(int type, long firstId) {
        return removeHolderAttendeesAsync(type, firstId, NO_ID);
    }

    @Override
    public Completable removeHolderAttendeesAsync(int type, long firstId, long secondId) {
        return inTransaction(realm -> {
            AttendeeHolder holder = getAttendeeHolder(realm, type, firstId, secondId);
            if (holder != null) {
                // Only the list is emptied and the holder stays; clearing a RealmList removes
                // references, not the Attendee objects. An absent holder makes this a no-op.
                holder.getAttendeeList().clear();
            }
        });
    }

    @Override
    public Completable insertHolderAttendeesAsync(int type, long firstId, List<Attendee> attendees, boolean replace) {
        return insertHolderAttendeesAsync(type, firstId, NO_ID, attendees, replace);
    }

    /**
     * Appends the attendees after those already held (a next page), or replaces them.
     */
    @Override
    public Completable insertHolderAttendeesAsync(int type, long firstId, long secondId, List<Attendee> attendees, boolean replace) {
        return inTransaction(realm -> {
            AttendeeHolder holder = getAttendeeHolder(realm, type, firstId, secondId);
            if (holder == null) {
                // A missing holder is created with its key and ids, so later lookups by the same
                // triple find it.
                holder = realm.copyToRealmOrUpdate(new AttendeeHolder(getHolderKey(type, firstId, secondId), type, firstId, secondId));
            }
            RealmList<Attendee> list = (RealmList<Attendee>) holder.getAttendeeList();
            if (replace) {
                list.clear();
            }
            // copyToRealmOrUpdate stores each attendee, overwriting a stored one with the same
            // primary key, and returns managed copies to link into the list; without replace, the
            // new page goes after the existing entries in the given order.
            list.addAll(realm.copyToRealmOrUpdate(attendees));
        });
    }

    /**
     * Drops the participant lists of the component's sessions.
     */
    @Override
    public void removeWholeComponentAttendeeHolders(Realm realm, long componentId) {
        // The results are copied into an ArrayList before deleting, so the loop does not walk a
        // collection that changes as rows go. deleteFromRealm needs the caller to have a write
        // transaction open on realm.
        for (AttendeeHolder holder : new ArrayList<>(realm.where(AttendeeHolder.class)
                .equalTo("eventId", componentId)
                .findAll())) {
            // Holders of TYPE_EVENT matching the same id are left in place.
            if (holder.getType() != TYPE_EVENT) {
                RealmObject.deleteFromRealm(holder);
            }
        }
    }
}
