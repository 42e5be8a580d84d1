/*
 * Reads, stores and answers meetings kept in the default Realm, and links them to the connections
 * on either side. Each method that takes no Realm opens the default instance, delegates to the
 * overload taking a Realm, and closes it in try-with-resources, so those overloads only ever see
 * an open Realm. The load methods first copy the stored note onto incoming meetings, then write
 * them back, and can also load the related connections through ConnectionHelper. Queries ending in
 * FromRealm return live results bound to the Realm they came from; the other overloads pass them
 * through RealmInteractorImpl copies before the Realm closes.
 */
package com.zalviren.carbon.provider.helper;

import androidx.annotation.Nullable;

import com.zalviren.carbon.model.entity.Connection;
import com.zalviren.carbon.model.entity.Meeting;
import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.model.event.UpdateMeetingEvent;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.network.interactor.meeting.MeetingInteractor;
import com.drarerex.frame.view.base.BasePresenterImpl;
import com.drarerex.frame.provider.utils.ListUtils;
import com.drarerex.frame.provider.utils.WindowHelper;

import io.reactivex.Completable;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MeetingHelper {
    /**
     * Scales the duration in getMeetingEndTime; see the example there.
     */
    private static final long MEETING_DURATION_MULTIPLIER = 60;
    /**
     * Computed once when the class loads; multiplying before dividing keeps integer precision,
     * e.g. a width of 1080 gives 3240 / 4 = 810.
     */
    public static final int MEETING_LAYOUT_WIDTH = WindowHelper.getScreenWidth() * 3 / 4;

    /**
     * Only ACCEPT and CANCEL are tested in answerMeeting; any other value, not just
     * ANSWER_DECLINE, takes the decline path.
     */
    public static final int ANSWER_ACCEPT = 1;
    public static final int ANSWER_DECLINE = 2;
    public static final int ANSWER_CANCEL = 3;

    /**
     * Accepts, declines or cancels the meeting on the backend. An accepted meeting is stored (by
     * respondMeeting) and a declined one dropped here; the agenda is told of either by
     * UpdateMeetingEvent, as cancelMeeting tells it of a cancelled one.
     */
    public static Completable answerMeeting(MeetingInteractor meetingInteractor, long meetingId, int answer) {
        // A cancel returns the backend call alone, with no Realm work and no event posted here.
        if (answer == ANSWER_CANCEL) return meetingInteractor.cancelMeeting(meetingId);
        boolean accept = answer == ANSWER_ACCEPT;
        // fromAction defers the local step to subscription time, and andThen runs it only after
        // respondMeeting completes without error.
        return meetingInteractor.respondMeeting(meetingId, accept).andThen(Completable.fromAction(() -> {
            try (Realm realm = Realm.getDefaultInstance()) {
                // The detached copy is taken before any delete, so the posted event still carries
                // the meeting's data after the stored object is removed.
                Meeting stored = RealmInteractorImpl.getAndCopyFromRealmById(realm, Meeting.class, meetingId);
                // A meeting not stored locally is neither deleted nor announced.
                if (stored == null) return;
                if (!accept) realm.executeTransaction(transaction -> RealmObject.deleteFromRealm(
                        transaction.where(Meeting.class).equalTo("id", meetingId).findFirst()));
                // The second argument is true only for a decline.
                BasePresenterImpl.getEventBusManager().post(new UpdateMeetingEvent(stored, !accept));
            }
        }));
    }

    /**
     * Wraps a meeting as a Session flagged as a meeting, with the id negated (42 becomes -42);
     * start and end times are narrowed from long to int.
     */
    public static Session createSession(Meeting meeting) {
        Session session = new Session();
        session.setId(meeting.getId() * -1);
        session.setStartTime((int) meeting.getStartTime());
        session.setName(meeting.getName());
        session.setEndTime((int) getMeetingEndTime(meeting));
        session.setMeeting(true);
        return session;
    }

    @Nullable
    public static Connection getConnectionFromMeeting(Meeting obj) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return getConnectionFromMeeting(realm, obj);
        }
    }

    public static List<Connection> getConnectionListFromMeetingList(List<Meeting> objectList) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return getConnectionListFromMeetingList(realm, objectList);
        }
    }

    public static List<Meeting> getConnectionMeetingList(long connectionId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return getConnectionMeetingList(realm, connectionId);
        }
    }

    /**
     * Matches meetings where the id is on either side; the live RealmResults is usable only while
     * this Realm stays open.
     */
    public static List<Meeting> getConnectionMeetingListFromRealm(Realm realm, long id) {
        RealmResults<Meeting> results = realm.where(Meeting.class)
                .beginGroup()
                .equalTo("sourceId", id)
                .or()
                .equalTo("targetId", id)
                .endGroup()
                .findAll();
        return results;
    }

    /**
     * End time is start plus duration times the multiplier, e.g. start 1000 and duration 30 give
     * 1000 + 30 * 60 = 2800.
     */
    public static long getMeetingEndTime(Meeting meeting) {
        return meeting.getStartTime() + meeting.getDuration() * MEETING_DURATION_MULTIPLIER;
    }

    /**
     * The copy is made inside the try block because the live results become unusable once the
     * Realm closes.
     */
    public static ArrayList<Meeting> getMeetingList(long sourceId, long targetIdId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return getMeetingList(realm, sourceId, targetIdId);
        }
    }

    /**
     * Equal-to conditions inside a group are joined by AND, so this matches meetings between the
     * two ids in either direction: (a to b) or (b to a).
     */
    public static List<Meeting> getMeetingListFromRealm(Realm realm, long sourceId, long targetId) {
        RealmResults<Meeting> results = realm.where(Meeting.class)
                .beginGroup()
                .equalTo("sourceId", sourceId)
                .equalTo("targetId", targetId)
                .endGroup()
                .or()
                .beginGroup()
                .equalTo("sourceId", targetId)
                .equalTo("targetId", sourceId)
                .endGroup()
                .findAll();
        return results;
    }

    public static Meeting loadMeeting(Meeting obj) {
        return loadMeeting(obj, false);
    }

    public static List<Meeting> loadMeetingList(List<Meeting> objectList) {
        return loadMeetingList(objectList, false);
    }

    public static void updateMeetingFromRealm(Meeting obj) {
        try (Realm realm = Realm.getDefaultInstance()) {
            updateMeetingFromRealm(realm, obj);
        }
    }

    /**
     * An empty list skips opening a Realm at all.
     */
    public static void updateMeetingListFromRealm(List<Meeting> objectList) {
        if (ListUtils.isNotEmptyCollection(objectList)) {
            try (Realm realm = Realm.getDefaultInstance()) {
                updateMeetingListFromRealm(realm, objectList);
            }
        }
    }

    /**
     * Returns the caller's own object, which the note merge and write changed in place, so it
     * stays usable after the Realm closes.
     */
    public static Meeting loadMeeting(Meeting obj, boolean alsoLoadConnection) {
        try (Realm realm = Realm.getDefaultInstance()) {
            loadMeeting(realm, obj, alsoLoadConnection);
        }
        return obj;
    }

    public static List<Meeting> loadMeetingList(List<Meeting> objectList, boolean alsoLoadConnectionList) {
        if (ListUtils.isNotEmptyCollection(objectList)) {
            try (Realm realm = Realm.getDefaultInstance()) {
                loadMeetingList(realm, objectList, alsoLoadConnectionList);
            }
        }
        return objectList;
    }

    @Nullable
    public static Connection getConnectionFromMeeting(Realm realm, Meeting obj) {
        // Takes the first connection whose id matches either the source or the target, and passes
        // it, or null when none match, to copyObjectProperties.
        Connection connection = realm
                .where(Connection.class)
                .beginGroup()
                .equalTo("id", obj.getSourceId())
                .or()
                .equalTo("id", obj.getTargetId())
                .endGroup()
                .findFirst();
        return RealmInteractorImpl.copyObjectProperties(realm, connection);
    }

    public static List<Connection> getConnectionListFromMeetingList(Realm realm, List<Meeting> objectList) {
        if (ListUtils.isNotEmptyCollection(objectList)) {
            // A set keeps each id once, e.g. meetings 1 to 2 and 2 to 3 give {1, 2, 3}, so one
            // in-query fetches every connection.
            Set<Long> idSet = new HashSet<>();
            for (Meeting meeting : objectList) {
                idSet.add(meeting.getSourceId());
                idSet.add(meeting.getTargetId());
            }

            Long[] idArray = idSet.toArray(new Long[0]);
            if (ListUtils.isNotEmptyArray(idArray)) {
                RealmResults<Connection> results = realm
                        .where(Connection.class)
                        .in("id", idArray)
                        .findAll();
                return RealmInteractorImpl.copyArrayListProperties(realm, results);
            }
        }
        // Empty input yields a new empty list rather than null.
        return new ArrayList<>();
    }

    public static List<Meeting> getConnectionMeetingList(Realm realm, long id) {
        return RealmInteractorImpl.copyArrayListProperties(realm,
                getConnectionMeetingListFromRealm(realm, id));
    }

    public static ArrayList<Meeting> getMeetingList(Realm realm, long sourceId, long targetId) {
        return RealmInteractorImpl.copyArrayListProperties(realm,
                getMeetingListFromRealm(realm, sourceId, targetId));
    }

    /**
     * Only the note is taken from the stored copy and overwrites the caller's; a meeting not yet
     * stored is left unchanged.
     */
    public static void updateMeetingFromRealm(Realm realm, Meeting obj) {
        Meeting object = RealmInteractorImpl.getAndCopyFromRealmById(realm, Meeting.class, obj.getId());
        if (object != null) {
            obj.setNote(object.getNote());
        }
    }

    public static Meeting loadMeeting(Realm realm, Meeting obj) {
        return loadMeeting(realm, obj, false);
    }

    public static void updateMeetingListFromRealm(Realm realm, List<Meeting> objectList) {
        if (ListUtils.isNotEmptyCollection(objectList)) {
            for (Meeting meeting : objectList) {
                updateMeetingFromRealm(realm, meeting);
            }
        }
    }

    public static Meeting loadMeeting(Realm realm, Meeting obj, boolean alsoLoadConnection) {
        // The stored note is merged first so the following write of obj does not replace it with
        // whatever note obj arrived with.
        updateMeetingFromRealm(realm, obj);
        RealmInteractorImpl.copyToRealmOrUpdateSync(obj);
        if (alsoLoadConnection) {
            Connection connection = getConnectionFromMeeting(realm, obj);
            if (connection != null) {
                // All four loading flags are passed as false.
                ConnectionHelper.loadConnection(connection, false, false, false, false);
            }
        }
        return obj;
    }

    public static List<Meeting> loadMeetingList(Realm realm, List<Meeting> objectList) {
        return loadMeetingList(realm, objectList, false);
    }

    public static List<Meeting> loadMeetingList(Realm realm, List<Meeting> objectList, boolean alsoLoadConnectionList) {
        if (ListUtils.isNotEmptyCollection(objectList)) {
            // Notes are merged for every meeting before a single write of the whole list.
            for (Meeting meeting : objectList) {
                updateMeetingFromRealm(realm, meeting);
            }
            RealmInteractorImpl.copyToRealmOrUpdateSync(objectList);
            if (alsoLoadConnectionList) {
                // This overload opens its own default Realm instead of using the one passed in.
                List<Connection> connectionList = getConnectionListFromMeetingList(objectList);
                if (ListUtils.isNotEmptyCollection(connectionList)) {
                    ConnectionHelper.loadConnectionList(connectionList, false, false, false, false);
                }
            }
        }
        return objectList;
    }
}
