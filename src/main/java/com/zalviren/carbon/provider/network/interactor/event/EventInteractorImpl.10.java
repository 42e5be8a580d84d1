package com.zalviren.carbon.provider.network.interactor.event;

import androidx.annotation.Nullable;

import com.zalviren.carbon.model.entity.Attendee;
import com.zalviren.carbon.model.entity.Badge;
import com.zalviren.carbon.model.entity.CommentedPostIds;
import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.model.entity.Event;
import com.zalviren.carbon.model.entity.EventProgress;
import com.zalviren.carbon.model.entity.LikedPostIds;
import com.zalviren.carbon.model.entity.Post;
import com.zalviren.carbon.model.entity.Question;
import com.zalviren.carbon.model.entity.ReportedPostIds;
import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.model.entity.SessionExchange;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.model.entity.jsonapi.PaginationHolder;
import com.zalviren.carbon.model.realm.RealmFeaturedEvents;
import com.zalviren.carbon.model.realm.RealmMyEvents;
import com.zalviren.carbon.provider.helper.AttendeeHelper;
import com.zalviren.carbon.provider.helper.CarbonAppInfoHelper;
import com.zalviren.carbon.provider.helper.EventHelper;
import com.zalviren.carbon.provider.helper.SessionHelper;
import com.zalviren.carbon.provider.helper.WallHelper;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.manager.realtimedatabase.RealTimeManager;
import com.google.firebase.database.DatabaseReference;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.manager.OfflineErrorManager;
import com.drarerex.frame.provider.utils.DateHelper;
import com.drarerex.frame.provider.utils.ListUtils;
import com.drarerex.frame.provider.widget.OnAsyncSetter;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class EventInteractorImpl implements EventInteractor {

    protected final String TAG = getClass().getSimpleName();

    @Override
    public Single<List<Event>> getEvents(boolean useOfflineCache) {
        return getWholeEventListJsonApi()
                .flatMap(jsonApis -> Single.just(Event.fromJsonApi(jsonApis)))
                .flatMap(events -> Single.just(EventHelper.updateMidiEventListFromRealm(events)))
                .flatMap(events -> onEventListUpdated(events))
                .onErrorResumeNext(throwable -> {
                    // Offline: fall back to the events cached in Realm
                    if (useOfflineCache && OfflineErrorManager.isOfflineError(throwable)) {
                        // The Realm is opened only on this fallback path and closed in the finally
                        // block, so the list returned below must not reference managed Realm
                        // objects.
                        Realm realm = Realm.getDefaultInstance();
                        try {
                            RealmResults<Event> realmResults = RealmInteractorImpl.getLastResult(realm, Event.class);
                            if (ListUtils.isNotEmptyCollection(realmResults)) {
                                // Only detached copies are emitted, because managed Realm objects
                                // cannot be read once the realm is closed in the finally block.
                                ArrayList<Event> eventList = RealmInteractorImpl.copyArrayListProperties(realm, realmResults);
                                if (ListUtils.isNotEmptyCollection(eventList)) {
                                    return Single.just(eventList);
                                }
                            }
                        } finally {
                            if (realm != null) {
                                realm.close();
                            }
                        }
                    }
                    // The original error is rethrown when caching is disabled, when the failure is
                    // not an offline error, or when the cache is empty.
                    return Single.error(throwable);
                });
    }

    @Override
    public Single<ArrayList<Attendee>> getHolderAttendeesCopy(Realm realm, int userStateId, long currentUserId, long holderId) {
        return Single.create(emitter -> emitHolderAttendeesCopy(realm, userStateId, currentUserId, holderId, emitter));
    }

    @Override
    public Single<PaginationHolder<List<Question>>> getQaList(long eventId, long filterHolderId
            , @Nullable Long page, @Nullable Long page_size, String filter) {
        return getQuestionListPage(filter, eventId, filterHolderId, page, page_size);
    }

    @Override
    public Single<Event> loadEventCompletely(long id, boolean addToMyEvents) {
        return loadEventCompletely(id, addToMyEvents, null);
    }

    /**
     * The lock covers only building the chain. The work runs later, on subscription, without
     * holding it.
     */
    @Override
    public synchronized Completable removeEventCompletely(final long eventId,
                                                          OnAsyncSetter<EventProgress> eventProgressOnAsyncSetter) {
        Logger.debug(TAG, "removeEventCompletely() called with:" +
                " eventId = [" + eventId + "], eventProgressOnAsyncSetter = [" + eventProgressOnAsyncSetter + "]");

        //Загрузить список компонентов из БД
        return Single.create((SingleOnSubscribe<List<Component>>) emitter -> {
            Realm realm = Realm.getDefaultInstance();
            try {
                RealmResults<Component> realmResults = realm.where(Component.class)
                        .equalTo("eventId", eventId)
                        .findAll();
                if (ListUtils.isNotEmptyCollection(realmResults)) {
                    // The copies are emitted instead of the results because the realm is closed
                    // before any subscriber reads them.
                    ArrayList<Component> componentList = RealmInteractorImpl.copyArrayListProperties(realm, realmResults);
                    if (ListUtils.isNotEmptyCollection(componentList)) {
                        emitter.onSuccess(componentList);
                        // This return skips the empty-list emission below. The finally block still
                        // closes the realm.
                        return;
                    }
                }
            } finally {
                if (realm != null) {
                    realm.close();
                }
            }
            // An event with no stored components still emits an empty list, so the deletion steps
            // that follow still run.
            emitter.onSuccess(new ArrayList<>());
        }).flatMapCompletable(componentList -> removeEventComponents(eventProgressOnAsyncSetter, componentList))
                .onErrorResumeNext(throwable -> onRemoveComponentsError(throwable))
                .g(RealmInteractorImpl.continueWithRealmTransaction(new OnAsyncSetter<Realm>() {
            @Override
            public void onObjectResult(Realm realm) {
                // The reported, liked and commented ID holders share one key derived from the
                // event ID. Each is deleted only if it exists.
                ReportedPostIds reportedPostIds = RealmInteractorImpl.getRealmObjectById(realm, ReportedPostIds.class, WallHelper.getInteractedPostHolderId(eventId));
                if (reportedPostIds != null) {
                    RealmInteractorImpl.deleteCascade(realm, reportedPostIds);
                }

                LikedPostIds likedPostIds = RealmInteractorImpl.getRealmObjectById(realm, LikedPostIds.class, WallHelper.getInteractedPostHolderId(eventId));
                if (likedPostIds != null) {
                    RealmInteractorImpl.deleteCascade(realm, likedPostIds);
                }

                CommentedPostIds commentedPostIds = RealmInteractorImpl.getRealmObjectById(realm, CommentedPostIds.class, WallHelper.getInteractedPostHolderId(eventId));
                if (commentedPostIds != null) {
                    RealmInteractorImpl.deleteCascade(realm, commentedPostIds);
                }
            }
        })).g(RealmInteractorImpl.continueWithRealmTransaction(new OnAsyncSetter<Realm>() {
            // Attendees are removed in their own transaction, after the wall data and before the
            // event.
            @Override
            public void onObjectResult(Realm realm) {
                //Удалить пользователей мероприятия
                List eventUsers = AttendeeHelper.getMiniAttendeeListFromRealm(realm, "event", eventId);
                if (ListUtils.isNotEmptyCollection(eventUsers)) {
                    RealmInteractorImpl.deleteCascade(realm, eventUsers);
                }
            }
        })).g(RealmInteractorImpl.continueWithRealmTransaction(new OnAsyncSetter<Realm>() {
            // The event itself is deleted last, after everything that refers to it has been
            // removed.
            @Override
            public void onObjectResult(Realm realm) {
                //Удалить событие
                Event event = RealmInteractorImpl.getRealmObjectById(realm, Event.class, eventId);
                if (event != null) {
                    RealmInteractorImpl.deleteCascade(realm, event);
                }
            }
        }));
    }

    /**
     * Emits false without touching the database when no user is signed in.
     */
    private Single<Boolean> checkHardRefresh(long eventId, DatabaseReference reference,
                                             OnAsyncSetter<EventProgress> eventProgressOnAsyncSetter) {
        DatabaseReference hardRefreshReference = getEventDependentHardRefreshReference(reference, eventId);
        User user = getUser();
        if (user != null) {
            long userId = user.getId();
            // The timestamp of the previous hard refresh, stored locally per user, is passed on to
            // compare against the current snapshot.
            return RealTimeManager.getUserBoardFromLocal(hardRefreshReference, userId)
                    .flatMap(previousHardRefreshTimestamp -> getHardRefreshSnapshot(hardRefreshReference,
                            previousHardRefreshTimestamp))
                    .flatMap(snapshot -> handleHardRefreshSnapshot(eventId, eventProgressOnAsyncSetter,
                            hardRefreshReference, userId, snapshot));
        }
        return Single.just(false);
    }

    @Override
    public Single<PaginationHolder<List<Attendee>>> getAttendeeListPage(boolean isConnections, long eventId, long nextAttendeeId
            , String filter, boolean allEvents, @Nullable List<Badge> badges, int connectionItems) {
        // An empty membership status is passed on this public path. The event ID is used as the
        // holder ID, and nextAttendeeId is used as the filter ID.
        return getAttendeeListPage(isConnections, "", eventId, nextAttendeeId
                , filter, allEvents, badges, connectionItems);
    }

    @Override
    public Single<RealmResults<Post>> getComponentPosts(Realm configuredRealm, final long holderId,
                                                        final int filter, long filterId) {
        return Single.create(emitter -> emitComponentPosts(configuredRealm, holderId, filter, filterId, emitter));
    }

    @Override
    public Single<Event> loadEventCompletely(long id, OnAsyncSetter<EventProgress> eventProgressOnAsyncSetter) {
        return loadEventCompletely(id, false, eventProgressOnAsyncSetter);
    }

    private Single<PaginationHolder<List<Attendee>>> getAttendeeListPage(boolean showOnlyConnected, String membershipStatus,
                                                                         long holderId, long filterId,
                                                                         String filter, boolean allEvents, @Nullable List<Badge> badges,
                                                                         int connectionsItems) {
        return getAttendeeListJsonApi(membershipStatus, holderId, filter, allEvents, badges, connectionsItems)
                .flatMap(carbonDataJsonApi -> toAttendeePage(showOnlyConnected, filterId, carbonDataJsonApi));
    }

    @Override
    public synchronized Completable handleSessionReminders(Realm realm) {
        return handleSessionReminders(realm, null);
    }

    @Override
    public Single<Event> loadEventCompletely(long eventId, boolean addToMyEvents, final OnAsyncSetter<EventProgress> eventProgressOnAsyncSetter
    ) {
        Logger.debug(TAG, "loadEventCompletely() called with:" +
                " id = [" + eventId + "], willBeAddedMyEvents = [" + addToMyEvents + "], " +
                "eventProgressOnAsyncSetter = [" + eventProgressOnAsyncSetter + "]");

        // The FCM token update runs first. Components are fetched only after it completes, and a
        // failure there fails the whole load.
        return CarbonAppInfoHelper.updateNotificationFcmToken()
                .e(getComponents(eventId))
                .flatMap(components -> loadEventWithComponents(eventProgressOnAsyncSetter, eventId, addToMyEvents,
                        components));
    }

    @Override
    public Single<RealmResults<Component>> getComponents(Realm configuredRealm, final long eventId) {
        // The query runs only when subscribed. It uses the caller's realm, so the subscriber must
        // stay on that realm's thread.
        return Single.create(emitter -> emitComponents(configuredRealm, eventId, emitter));
    }

    @Override
    public synchronized Completable handleSessionReminders(long sessionId) {
        return RealmInteractorImpl.getRealmInstance()
                .flatMapCompletable(realm -> handleSessionRemindersInRealm(sessionId, realm));
    }

    @Override
    public Completable sendAppReview(boolean goodFlag, String comment, String rating, long eventId) {
        // A review ID of -1 and the current time in seconds are passed as the reviewId and sender
        // arguments of the overload below.
        return sendAppReview(goodFlag, -1, comment, rating, DateHelper.currentTimeSeconds());
    }

    @Override
    public Single<RealmResults<RealmMyEvents>> getMyEvents(Realm realm) {
        return RealmInteractorImpl.fetchRealmResults(realm, RealmMyEvents.class);
    }

    @Override
    public Completable sendAppReview(boolean goodFlag, long reviewId, String comment, String rating, long sender) {
        return Single.create(emitter -> emitReview(goodFlag, reviewId, comment, rating, sender, emitter))
                .flatMap(review -> postReview(review))
                .flatMapCompletable(response -> onReviewSent(reviewId, goodFlag, comment, response));
    }

    @Override
    public Single<RealmResults<RealmFeaturedEvents>> getFeaturedEvents(Realm realm) {
        return RealmInteractorImpl.fetchRealmResults(realm, RealmFeaturedEvents.class);
    }

    /**
     * The query and copy run immediately, under the lock, on the caller's thread with the caller's
     * realm. Only the reminder work is deferred.
     */
    @Override
    public synchronized Completable handleSessionReminders(Realm realm, @Nullable Long componentId) {
        List<Single<Boolean>> deferredReminderList = new ArrayList<>();

        // Only sessions the user attends and that have a positive reminder time are selected. The
        // results are copied so that the loop does not depend on the live query.
        ArrayList<SessionExchange> sessionExchangeList = RealmInteractorImpl.copyArrayListProperties(realm,
                realm.where(SessionExchange.class)
                        .equalTo("isAttending", true)
                        .greaterThan("reminderTime", 0)
                        .findAll());
        for (SessionExchange sessionExchange : sessionExchangeList) {
            Session session = SessionHelper.getSession(realm, sessionExchange.getSessionId());
            // A null componentId means reminders for every component are handled. Sessions missing
            // from Realm are skipped.
            if (session != null && (componentId == null || componentId == session.getComponentId())) {
                deferredReminderList.add(SessionHelper.handleSessionReminder(session, sessionExchange)
                        .B(true));
            }
        }

        // Single.zip over an empty list signals an error instead of a value, so an empty list
        // falls through to an immediate completion.
        if (ListUtils.isNotEmptyCollection(deferredReminderList)) {
            return Single.zip(deferredReminderList, o -> true)
                    .r();
        }
        return Completable.f();
    }

}
