/*
 * Helpers around sessions: reading and writing the stored Session, SessionExchange and reminder
 * objects in the default Realm, and fetching linked sessions that are not stored. They also order
 * and group session lists for display and decide how a session's or live stream's video opens.
 * Methods that take a Realm use the caller's instance and, when they write, the caller's
 * transaction. The overloads without one open the default instance and close it before returning,
 * so they hand back unmanaged copies or the objects passed in. handleSessionReminder does its work
 * through inTransaction, which opens, writes and closes a Realm only when the Completable is
 * subscribed.
 */
package com.zalviren.carbon.provider.helper;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zalviren.carbon.model.entity.ConflictedSession;
import com.zalviren.carbon.model.entity.ConflictedSessionHolder;
import com.zalviren.carbon.model.entity.LiveStream;
import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.model.entity.SessionExchange;
import com.zalviren.carbon.model.entity.Track;
import com.zalviren.carbon.model.base.StreamItem;
import com.zalviren.carbon.provider.enums.ReminderOption;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.zalviren.carbon.provider.service.reminder.SessionReminder;
import com.zalviren.carbon.view.amazon.AmazonPlayerActivity;
import com.zalviren.carbon.view.amazon.AmazonPlayerActivityPresenterImpl;
import com.zalviren.carbon.view.home.pages.events.agendadetail.AgendaDetailToolbarFragment;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.manager.FrameActivityManager;
import com.drarerex.frame.provider.manager.OpenUriProvider;
import com.drarerex.frame.provider.utils.DateHelper;
import com.drarerex.frame.provider.utils.ListUtils;
import com.drarerex.frame.provider.utils.TextUtilsFrame;
import com.drarerex.frame.provider.utils.exception.OnPurposeException;
import com.drarerex.frame.provider.widget.OnAsyncGetter;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.realm.Realm;
import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public final class SessionHelper {

    private static final String TAG = SessionHelper.class.getSimpleName();
    /**
     * The provider type a LiveStream must report to play in the in-app player.
     */
    static final String AMAZON_PLAYER_TYPE = "amazon_ivs";

    private SessionHelper() {
    }

    /**
     * Nothing runs until subscription, and the Realm is opened and closed on the subscribing
     * thread. If the transaction throws, executeTransaction rolls it back and the exception
     * becomes the Completable's error.
     */
    static Completable inTransaction(Realm.Transaction transaction) {
        return Completable.fromAction(() -> {
            try (Realm realm = Realm.getDefaultInstance()) {
                realm.executeTransaction(transaction);
            }
        });
    }

    @Nullable
    public static Session getSession(long sessionId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            // The copy is made before try-with-resources closes the Realm, so the result stays
            // readable afterwards.
            return getSession(realm, sessionId);
        }
    }

    /**
     * A copy of the stored session, or null.
     */
    @Nullable
    public static Session getSession(Realm realm, long sessionId) {
        Session session = getSessionFromRealm(realm, sessionId);
        // copyFromRealm detaches the object, so it can be kept or changed outside a transaction.
        return session != null ? realm.copyFromRealm(session) : null;
    }

    /**
     * The stored (managed) session, or null.
     */
    @Nullable
    public static Session getSessionFromRealm(Realm realm, long sessionId) {
        return realm.where(Session.class).equalTo("id", sessionId).findFirst();
    }

    public static Session updateSessionFromRealm(@Nullable Session session) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return updateSessionFromRealm(realm, session);
        }
    }

    /**
     * Gives the session the user's stored exchange (joined, reminder, note, rating) when there is
     * one; an exchange it has is never cleared.
     */
    public static Session updateSessionFromRealm(Realm realm, @Nullable Session session) {
        if (session != null) {
            SessionExchange sessionExchange = realm.where(SessionExchange.class).equalTo("sessionId", session.getId()).findFirst();
            if (sessionExchange != null) {
                // A detached copy is stored, since the session can outlive the Realm it was read
                // from.
                session.setSessionExchange(realm.copyFromRealm(sessionExchange));
            }
        }
        return session;
    }

    public static List<Session> updateSessionListFromRealm(List<Session> sessions) {
        try (Realm realm = Realm.getDefaultInstance()) {
            // Each session is changed in place, and the same list is returned.
            for (Session session : sessions) {
                updateSessionFromRealm(realm, session);
            }
        }
        return sessions;
    }

    /**
     * Sets the local reminder of a session the user has asked to be reminded of (reminder time
     * in seconds before the start), or removes it when there is no reminder, the user left the
     * session or the time has passed.
     */
    public static Completable handleSessionReminder(Session session, @Nullable SessionExchange sessionExchange) {
        return inTransaction(realm -> {
            // Start time and reminder time are in seconds, so their difference is multiplied by
            // 1000 to get milliseconds for AlarmManager. For example, start 10,000 with reminder
            // 600 gives notifyAt 9,400,000.
            long notifyAt = (session.getStartTime() - (sessionExchange != null ? sessionExchange.getReminderTime() : 0)) * 1000L;
            // A reminder needs all four conditions. If any fails, a stored reminder is deleted, so
            // leaving the session or clearing its reminder also cancels the alarm.
            if (sessionExchange != null && sessionExchange.isAttending() && sessionExchange.getReminderTime() > 0
                    && notifyAt > System.currentTimeMillis()) {
                ReminderHelper.setReminder(realm, new SessionReminder(session.getId(), session.getComponentId(), notifyAt, session.getName()));
            } else {
                ReminderHelper.deleteRemindersBySessionIds(realm, Collections.singletonList(session.getId()));
            }
        });
    }

    public static void deleteSessionsBySessionIds(Realm realm, List<Long> sessionIds) {
        if (ListUtils.isNotEmptyCollection(sessionIds)) {
            // The loop walks a copy, so deleting doesn't alter the results being iterated. Unlike
            // ReminderHelper's deletes, this one cancels no alarms.
            for (Session session : new ArrayList<>(realm.where(Session.class).in("id", sessionIds.toArray(new Long[0])).findAll())) {
                RealmObject.deleteFromRealm(session);
            }
        }
    }

    /**
     * The sessions the ids name, from Realm where stored and fetched otherwise; failures give an
     * empty list.
     */
    public static Single<ArrayList<Session>> getLinkedSessionList(EventInteractor eventInteractor, long eventId, List<Long> sessionIdList) {
        // Single.using keeps one Realm open for the whole prepareItemList chain and closes it when
        // the Single ends or is disposed.
        return Single.using(Realm::getDefaultInstance, realm -> EventHelper.prepareItemList(
                        sessionIdList,
                        new OnAsyncGetter<Session, Long>() {
                            @Override
                            public Session onGet(Long sessionId) {
                                Session session = getSession(realm, sessionId);
                                // A stored session whose component isn't stored counts as missing
                                // here.
                                return session != null && session.getComponent(realm) != null ? session : null;
                            }
                        },
                        new OnAsyncGetter<Single<List<Session>>, Set<Long>>() {
                            @Override
                            public Single<List<Session>> onGet(Set<Long> sessionIdSet) {
                                return eventInteractor.fetchSessionList(eventId, sessionIdSet);
                            }
                        },
                        new OnAsyncGetter<Long, Session>() {
                            @Override
                            public Long onGet(Session session) {
                                return session.getId();
                            }
                        }), Realm::close)
                .onErrorResumeNext(throwable -> {
                    Logger.e(TAG, "getLinkedSessionList: ", throwable);
                    // Any error, whether from Realm or the network, is logged and becomes an empty
                    // list, so callers see failure and "no sessions" the same way.
                    return Single.just(new ArrayList<>());
                });
    }

    public static Single<Session> getLinkedSession(EventInteractor eventInteractor, long eventId, long sessionId) {
        // The empty list is turned back into an error here, so a session that can't be found or
        // fetched fails the Single with a NullPointerException.
        return getLinkedSessionList(eventInteractor, eventId, Collections.singletonList(sessionId))
                .flatMap(sessions -> ListUtils.isNotEmptyCollection(sessions)
                        ? Single.just(sessions.get(0))
                        : Single.error(new NullPointerException("Couldn't fetch session with eventId: " + eventId + " id: " + sessionId)));
    }

    public static AgendaDetailToolbarFragment prepareAgendaDetailFragment(long sessionId) {
        return new AgendaDetailToolbarFragment.Builder().sessionId(sessionId).build();
    }

    /**
     * The sessions of my agenda that a refused join overlaps, or null when the error is another.
     */
    @Nullable
    public static List<ConflictedSession> getConflictedSessions(Throwable throwable) {
        // Conflicts arrive as the data of an OnPurposeException. Any other throwable, including
        // null, gives null.
        if (throwable instanceof OnPurposeException && ((OnPurposeException) throwable).getData() instanceof ConflictedSessionHolder)
            return ((ConflictedSessionHolder) ((OnPurposeException) throwable).getData()).getConflictedSessions();
        return null;
    }

    /**
     * The option of a reminder time in seconds before the start; none for 0 or a time no option
     * gives.
     */
    public static ReminderOption getReminderOption(int reminderTime) {
        // Option values are minutes and reminder times are seconds, so 900 seconds matches an
        // option whose value is 15. The first match in declaration order wins.
        for (ReminderOption option : ReminderOption.values())
            if (option.getValue() * 60 == reminderTime)
                return option;
        return ReminderOption.NO_REMINDER;
    }

    /**
     * A meeting shown in the agenda is the user's own, so it counts as joined.
     */
    public static boolean isJoined(Session session) {
        SessionExchange sessionExchange = session.getSessionExchange();
        // && binds tighter than ||, so a meeting counts as joined whatever its exchange holds. Any
        // other session needs an exchange marked attending.
        return session.isMeeting() || sessionExchange != null && sessionExchange.isAttending();
    }

    /**
     * Sorts by start time and puts a time header (list item type 1) before the first session of
     * each start time.
     */
    public static Single<ArrayList<Session>> getSessionListAsStarterHeader(ArrayList<Session> sessions) {
        return Single.fromCallable(() -> {
            // This sorts the caller's own list in place before the headers are added.
            sortSessionList(true, sessions);
            ArrayList<Session> list = new ArrayList<>();
            Long lastStart = null;
            for (Session session : sessions) {
                // lastStart is a Long compared with a long, so it unboxes and the values are
                // compared, not references.
                if (lastStart == null || lastStart != session.getStartTime()) {
                    Session header = new Session();
                    // A header takes the negated id of the session it precedes; for example,
                    // session 42 gets header -42.
                    header.setId(-session.getId());
                    header.setStartTime(session.getStartTime());
                    header.setListItemType(1);
                    list.add(header);
                    lastStart = session.getStartTime();
                }
                list.add(session);
            }
            return list;
        });
    }

    /**
     * Orders in place by start time.
     */
    public static void sortSessionList(boolean ascending, ArrayList<Session> sessions) {
        Comparator<Session> byStart = (lhs, rhs) -> Long.compare(lhs.getStartTime(), rhs.getStartTime());
        // Collections.sort is stable, so sessions with equal start times keep their relative order
        // in both directions.
        Collections.sort(sessions, ascending ? byStart : Collections.reverseOrder(byStart));
    }

    /**
     * Join is shown while the stream runs, Recording once it has ended.
     */
    public static void handleStreamButtons(Session session, TextView joinLiveStream, TextView recording) {
        long now = DateHelper.getCurrentTime();
        boolean streamed = session.isStreamEnabled() && TextUtilsFrame.isNotEmpty(session.getStreamUrl());
        // Join shows from the start up to but not including the end. At the end, Recording takes
        // over. Both stay hidden unless streaming is enabled and there is a stream URL.
        joinLiveStream.setVisibility(streamed && session.getStartTime() <= now && now < session.getEndTime() ? View.VISIBLE : View.GONE);
        recording.setVisibility(streamed && session.getEndTime() <= now ? View.VISIBLE : View.GONE);
    }

    public static boolean isAmazonPlayerType(String providerTypeOfStream) {
        return AMAZON_PLAYER_TYPE.equals(providerTypeOfStream);
    }

    /**
     * A session's stream, and a live stream of the player type, play in AmazonPlayerActivity,
     * started from the screen on top (a session's as its recording once it has ended); any other
     * stream opens its URL.
     */
    public static Completable openStreamItem(OpenUriProvider openUriProvider, StreamItem streamItem) {
        return Completable.fromAction(() -> {
            // currentActivity can be null when no screen is in front, and then the URL opens in
            // the in-app browser instead.
            final Activity activity = FrameActivityManager.getInstance().currentActivity();
            final boolean isSession = streamItem instanceof Session;
            // Every Session takes the player path whatever its provider, but a LiveStream only
            // does so when its provider type is amazon_ivs.
            final boolean isPlayerType = isSession || streamItem instanceof LiveStream
                    && isAmazonPlayerType(((LiveStream) streamItem).getProviderTypeOfStream());
            if (activity == null || !isPlayerType) {
                openUriProvider.openInAppBrowser(streamItem.getStreamUrl());
                return;
            }
            new AmazonPlayerActivity.Builder()
                    .streamCaller(isSession ? AmazonPlayerActivityPresenterImpl.STREAM_CALLER_SESSION : AmazonPlayerActivityPresenterImpl.STREAM_CALLER_LIVE_STREAM)
                    .streamId(isSession ? ((Session) streamItem).getId() : ((LiveStream) streamItem).getId())
                    .isRecording(isSession && ((Session) streamItem).getEndTime() <= DateHelper.getCurrentTime())
                    .start(activity);
        });
    }

    public static void preparePropertyGroupsWithInternalSort(@Nullable List<?> propertyGroups) {
        // property groups keep the order the backend gives
    }

    public static void prepareTracksWithInternalSort(@Nullable List<Track> tracks) {
        if (tracks != null) {
            // String.valueOf turns a null name into the text "null", so a nameless track sorts as
            // that text instead of throwing.
            Collections.sort(tracks, (lhs, rhs) -> String.valueOf(lhs.getName()).compareToIgnoreCase(String.valueOf(rhs.getName())));
        }
    }

    public static void prepareRegionsWithInternalSort(@Nullable List<?> regions) {
        // regions keep the order the backend gives
    }

    public static void prepareIdsWithInternalSort(@Nullable List<Long> ids) {
        if (ids != null) {
            // Sorts in ascending numeric order.
            Collections.sort(ids);
        }
    }
}
