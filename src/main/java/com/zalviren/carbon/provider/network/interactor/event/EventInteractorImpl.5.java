package com.zalviren.carbon.provider.network.interactor.event;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import com.zalviren.carbon.model.entity.Attendee;
import com.zalviren.carbon.model.entity.AttendeeHolder;
import com.zalviren.carbon.model.entity.Badge;
import com.zalviren.carbon.model.entity.CommentedPostIds;
import com.zalviren.carbon.model.entity.Event;
import com.zalviren.carbon.model.entity.EventProgress;
import com.zalviren.carbon.model.entity.LikedPostIds;
import com.zalviren.carbon.model.entity.ReportedPostIds;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.model.entity.jsonapi.ItemJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.MidiEventJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.QuestionJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.SessionJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.WallUserSpecificJsonApi;
import com.zalviren.carbon.model.entity.realtime.BadgeIdsRealtime;
import com.zalviren.carbon.model.realm.RealmFeaturedEvents;
import com.zalviren.carbon.model.realm.RealmMyEvents;
import com.zalviren.carbon.model.response.AttendeeResponse;
import com.zalviren.carbon.model.response.CarbonArrayDocument;
import com.zalviren.carbon.model.response.CarbonObjectDocument;
import com.zalviren.carbon.provider.helper.AttendeeHelper;
import com.zalviren.carbon.provider.helper.EventHelper;
import com.zalviren.carbon.provider.helper.ListItemHelper;
import com.zalviren.carbon.provider.helper.SessionHelper;
import com.zalviren.carbon.provider.helper.WallHelper;
import com.zalviren.carbon.provider.manager.realm.RealmInteractor;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.manager.realtimedatabase.RealTimeManager;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.zalviren.carbon.provider.network.helper.MoshiHelper;
import com.zalviren.carbon.provider.network.interactor.attendeeholder.AttendeeHolderInteractor;
import com.zalviren.carbon.provider.network.service.EventService;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.manager.OfflineErrorManager;
import com.drarerex.frame.provider.utils.ListUtils;
import com.drarerex.frame.provider.utils.exception.OnPurposeException;
import com.drarerex.frame.provider.widget.OnAsyncGetter;
import com.drarerex.frame.provider.widget.OnAsyncSetter;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleSource;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

public class EventInteractorImpl implements EventInteractor {

    protected final String TAG = getClass().getSimpleName();

    private final RealmInteractor realmInteractor;
    private final AttendeeHolderInteractor attendeeHolderInteractor;

    private final Single<EventService> eventServiceSingle;

    private final SessionManager sessionManager;

    private SingleSource saveFeaturedEventsToRealm(List list) throws Exception {
        Logger.d(TAG, "flatMap events to realm called");
        RealmList realmList = new RealmList();
        realmList.addAll(list);
        // The same list is emitted only after the Realm write completes, so subscribers never see
        // it before it is stored.
        return realmInteractor.loadFeaturedEvents(new RealmFeaturedEvents(realmList)).andThen(Single.just(list));
    }

    private SingleSource loadFeaturedEventsFallback(Throwable throwable) throws Exception {
        Logger.d(TAG, "apply() called with: throwable = [" + throwable + "]");
        // Only offline errors and IllegalStateException fall back to the stored featured events.
        // Any other error, or a cached list that is missing or empty, is passed on unchanged.
        if (OfflineErrorManager.isOfflineError(throwable) || throwable instanceof IllegalStateException) {
            try (Realm realm = Realm.getDefaultInstance()) {
                RealmFeaturedEvents featuredEvents = RealmInteractorImpl.getLastObject(
                        realm, RealmFeaturedEvents.class);
                if (featuredEvents != null) {
                    List<Event> events = featuredEvents.getEvents();
                    if (events != null) {
                        // The list handed downstream must not depend on this Realm, which closes
                        // when the try block ends.
                        ArrayList list = RealmInteractorImpl.copyArrayListProperties(
                                realm, events);
                        if (ListUtils.isNotEmptyCollection(list)) {
                            return Single.just(list);
                        }
                    }
                }
            }
        }
        return Single.error(throwable);
    }

    private void fetchHolderAttendeesCopy(Realm realm, int type, long eventId, long componentId,
                                          SingleEmitter emitter) throws Exception {
        AttendeeHolder holder = attendeeHolderInteractor.getAttendeeHolder(
                realm, type, eventId, componentId);
        if (holder != null) {
            emitter.onSuccess(new ArrayList(holder.getAttendeeList()));
        }
        emitter.onSuccess(new ArrayList());
    }

    private SingleSource fetchItemsForDifference(long eventId, long componentId,
                                                 Long lastUpdatedAt) throws Exception {
        return fetchAndPrepareItems(eventId, componentId, lastUpdatedAt);
    }

    /**
     * A failed difference request is reported as an empty list, so callers see no changes instead
     * of a failure.
     */
    private SingleSource onItemsDifferenceError(Throwable throwable) throws Exception {
        Logger.e(TAG, "getItemsDifference: ", throwable);
        return Single.just(new ArrayList());
    }

    /**
     * Falls back to the attendee stored locally for this event. The error is passed on only when
     * there is none.
     */
    private SingleSource onMyAttendeeError(long eventId,
                                           Throwable throwable) throws Exception {
        Logger.e(TAG, "getMyAttendee: ", throwable);
        Attendee attendee = AttendeeHelper.getMyEventAttendee(eventId);
        if (attendee != null) {
            return Single.just(attendee);
        }
        return Single.error(throwable);
    }

    private SingleSource saveMyEventsToRealm(List list) throws Exception {
        Logger.d(TAG, "flatMap events to realm called");
        RealmList realmList = new RealmList();
        realmList.addAll(list);
        // The same list is emitted only after the Realm write completes, so subscribers never see
        // it before it is stored.
        return realmInteractor.loadMyEvents(new RealmMyEvents(realmList)).andThen(Single.just(list));
    }

    private SingleSource loadMyEventsFallback(Throwable throwable) throws Exception {
        Logger.d(TAG, "apply() called with: throwable = [" + throwable + "]");
        // Unlike the featured fallback, any error here tries the stored events first.
        try (Realm realm = Realm.getDefaultInstance()) {
            RealmMyEvents myEvents = RealmInteractorImpl.getLastObject(
                    realm, RealmMyEvents.class);
            if (myEvents != null) {
                List<Event> events = myEvents.getEvents();
                if (events != null) {
                    ArrayList list = RealmInteractorImpl.copyArrayListProperties(
                            realm, events);
                    if (ListUtils.isNotEmptyCollection(list)) {
                        return Single.just(list);
                    }
                }
            }
        }
        // Runs only when nothing usable was cached. It stores an empty list, so later reads find
        // an empty cache rather than none, and the original error is emitted only after that write
        // completes.
        RealmMyEvents myEvents = new RealmMyEvents(new RealmList<Event>());
        return realmInteractor.loadMyEvents(myEvents).andThen(Single.error(throwable));
    }

    private SingleSource fetchSessionsForDifference(long eventId, long componentId,
                                                    Long lastUpdatedAt) throws Exception {
        return fetchAndPrepareSessions(eventId, componentId, lastUpdatedAt);
    }

    /**
     * A failed difference request is reported as an empty list, so callers see no changes instead
     * of a failure.
     */
    private SingleSource onSessionsDifferenceError(Throwable throwable) throws Exception {
        Logger.e(TAG, "getSessionsDifference: ", throwable);
        return Single.just(new ArrayList());
    }

    private CompletableSource applyUserSpecificWall(long eventId,
                                                    CarbonObjectDocument wallUserSpecificResponse)
            throws Exception {
        return RealmInteractorImpl.continueWithRealm(new OnAsyncSetter<Realm>() {
            @Override
            public void onObjectResult(Realm realm) {
                // The lock is on this listener instance, which is created anew on each call, so it
                // orders nothing between separate calls.
                synchronized (this) {
                    WallUserSpecificJsonApi userSpecific = (WallUserSpecificJsonApi)
                            wallUserSpecificResponse.get();
                    if (userSpecific != null) {
                        // handle reported post ids
                        List reportedPostIdList = Arrays.asList(
                                userSpecific.getReportedPostIds());
                        // Each kind of id is merged only when the response has some. The per-event
                        // holder is created if missing, and new ids are added to the ones already
                        // stored.
                        if (ListUtils.areNotEmpty(reportedPostIdList)) {
                            ReportedPostIds postIds = WallHelper
                                    .getInteractedPostHolder(realm, ReportedPostIds.class, eventId);
                            if (postIds == null) {
                                postIds = new ReportedPostIds(eventId);
                            }
                            postIds.addInteractedPostIdList(reportedPostIdList);
                            RealmInteractorImpl.copyToRealmOrUpdateSync(postIds);
                        }
                        // handle liked post ids
                        List likedPostIds = Arrays.asList(userSpecific.getLikedPostIds());
                        if (ListUtils.areNotEmpty(likedPostIds)) {
                            LikedPostIds postIds = WallHelper
                                    .getInteractedPostHolder(realm, LikedPostIds.class, eventId);
                            if (postIds == null) {
                                postIds = new LikedPostIds(eventId);
                            }
                            postIds.addInteractedPostIdList(likedPostIds);
                            RealmInteractorImpl.copyToRealmOrUpdateSync(postIds);
                        }
                        // handle commented post ids
                        List commentedPostIds = Arrays.asList(
                                userSpecific.getCommentedPostIds());
                        if (ListUtils.areNotEmpty(commentedPostIds)) {
                            CommentedPostIds postIds = WallHelper
                                    .getInteractedPostHolder(realm, CommentedPostIds.class, eventId);
                            if (postIds == null) {
                                postIds = new CommentedPostIds(eventId);
                            }
                            postIds.addInteractedPostIdList(commentedPostIds);
                            RealmInteractorImpl.copyToRealmOrUpdateSync(postIds);
                        }
                    }
                }
            }
        });
    }

    /**
     * Errors here are logged and swallowed, so the surrounding chain still completes.
     */
    private CompletableSource onUserSpecificWallError(Throwable throwable) throws Exception {
        Logger.e(TAG, "getUserSpecificForWall: ", throwable);
        return Completable.complete();
    }

    /**
     * Errors here are logged and swallowed, so the surrounding chain still completes.
     */
    private CompletableSource onUserSpecificItemExchangeError(Throwable throwable) throws Exception {
        Logger.e(TAG, "getUserSpecificItemExchangeList: ", throwable);
        return Completable.complete();
    }

    /**
     * Errors here are logged and swallowed, so the surrounding chain still completes.
     */
    private CompletableSource onUserSpecificSessionExchangeError(Throwable throwable) throws Exception {
        Logger.e(TAG, "getUserSpecificSessionExchangeList: ", throwable);
        return Completable.complete();
    }

    private SingleSource fetchWaitingQaList(String path) throws Exception {
        // Starts at path and fetches every page through the event service.
        return MoshiHelper.getInstance().getResourceListRecursion(path,
                (OnAsyncGetter<String, Single<CarbonArrayDocument<QuestionJsonApi>>>) url ->
                        eventServiceSingle.flatMap(service -> service.getQaListJsonApi(url).I()));
    }

    private SingleSource fetchWholeEventList(String path) throws Exception {
        return MoshiHelper.getInstance().getResourceListRecursion(path,
                (OnAsyncGetter<String, Single<CarbonArrayDocument<MidiEventJsonApi>>>) url ->
                        getEventListJsonApiPage(url));
    }

    private SingleSource fetchWholeItemList(long eventId, long componentId,
                                            String path) throws Exception {
        // Each page is passed through the "item" difference handling for this event and component
        // before the pages are combined.
        return MoshiHelper.getInstance().getResourceListRecursion(path,
                (OnAsyncGetter<String, Single<CarbonArrayDocument<ItemJsonApi>>>) url ->
                        getItemListJsonApiPage(url).flatMap(objectDocument -> EventHelper.handleResponseForDifference(
                                objectDocument, "item", eventId,
                                componentId)), true);
    }

    private SingleSource fetchWholeMyEventList(String path) throws Exception {
        return MoshiHelper.getInstance().getResourceListRecursion(path,
                (OnAsyncGetter<String, Single<CarbonArrayDocument<MidiEventJsonApi>>>) url ->
                        getMyEventListJsonApiPage(url));
    }

    private SingleSource fetchWholeSessionList(long eventId, long componentId,
                                               String path) throws Exception {
        // Each page is passed through the "session" difference handling for this event and
        // component before the pages are combined.
        return MoshiHelper.getInstance().getResourceListRecursion(path,
                (OnAsyncGetter<String, Single<CarbonArrayDocument<SessionJsonApi>>>) url ->
                        getSessionListJsonApiPage(url).flatMap(objectDocument ->
                                EventHelper.handleResponseForDifference(
                                        objectDocument, "session",
                                        eventId, componentId)), true);
    }

    /**
     * Does nothing when the response has no badge ids, when there is no local attendee for the
     * event, or when any of the attendee's badges matches. Otherwise it turns off the user
     * notification and deletes the component locally.
     */
    private CompletableSource applyBadgeIdsRealtime(int type,
                                                    BadgeIdsRealtime response)
            throws Exception {
        List<Long> badgeIdList = response.getBadgeIds();
        if (ListUtils.isEmptyCollection(badgeIdList)) {
            return Completable.complete();
        }
        Attendee attendee = AttendeeHelper.getMyEventAttendee(response.getEventId());
        if (attendee == null) {
            return Completable.complete();
        }
        List<Badge> myBadgeList = attendee.getBadges();
        if (ListUtils.isNotEmptyCollection(myBadgeList)) {
            for (Badge badge : myBadgeList) {
                if (badgeIdList.contains(badge.getEventId())) {
                    return Completable.complete();
                }
            }
        }
        // The response flag is cleared before the transaction runs, so it stays cleared even if
        // the delete fails.
        response.setNotifyUser(false);
        return RealmInteractorImpl.continueWithRealmTransaction(new OnAsyncSetter<Realm>() {
            @Override
            public void onObjectResult(Realm realm) {
                long eventComponentId = response.getId();
                RealmModel realmModel = null;
                // component type 2 is a session, 6 is an item
                if (2 == type) {
                    realmModel = SessionHelper.getSessionFromRealm(realm, eventComponentId);
                } else if (6 == type) {
                    realmModel = ListItemHelper.getItemFromRealm(realm, eventComponentId);
                }
                // Other types, or an id not found locally, leave Realm untouched.
                if (realmModel != null) {
                    RealmInteractorImpl.deleteCascade(realmModel);
                }
            }
        });
    }

    private CompletableSource handleSessionRemindersForId(long id, Realm realm) throws Exception {
        return handleSessionReminders(realm, id);
    }

    /**
     * Any code outside the accepted ones becomes an OnPurposeException carrying the server code
     * and message.
     */
    private SingleSource onJoinEventResponse(AttendeeResponse response) throws Exception {
        String retCode = response.getRetCode();
        // only these return codes mean a successful join
        if (!"2407".equals(retCode) && !"2408".equals(retCode) && !"2412".equals(retCode)) {
            return Single.error(new OnPurposeException(retCode, response.getRetMessage()));
        }
        Attendee attendee = response.getAttendee();
        // The attendee is stored only when it carries a user. Otherwise nothing is written and the
        // session's current user is returned.
        if (attendee != null) {
            User user = attendee.getUser();
            if (user != null) {
                // handle realm stuff
                RealmInteractorImpl.copyToRealmOrUpdateSync(attendee);
                return Single.just(user);
            }
        }
        // return current user as fallback
        return Single.just(sessionManager.getUser());
    }

    private SingleSource addEventAfterJoin(Event event, User user) throws Exception {
        addMyEvents(event);
        return Single.just(user);
    }

    private SingleSource setUserAfterJoin(User user) throws Exception {
        // The user is emitted only after the session has stored it and onUserSetForJoin has
        // completed.
        return sessionManager.setUserAsync(user).flatMapCompletable(v -> onUserSetForJoin(user, v)).andThen(Single.just(user));
    }

    private SingleSource loadEventCompletelyStep(OnAsyncSetter setter,
                                                 long eventId,
                                                 boolean allComponents,
                                                 List portions) throws Exception {
        // An empty or null portion list fails before any progress is reported or any request is
        // made.
        if (ListUtils.isEmptyCollection(portions)) {
            return Single.error(new NullPointerException("Component list is empty"));
        }
        if (setter != null) {
            setter.onObjectResult(new EventProgress(100, 2));
        }
        // The steps run strictly in order: detail, then components, then preparation, then
        // finalisation. Each step receives the event the previous one produced.
        return getEventDetail(eventId)
                .flatMap(event -> processEventComponents(setter, allComponents, portions, event))
                .flatMap(event -> prepareEventDetails(event))
                .flatMap(event -> finalizeEventDetails(event));
    }

    private SingleSource getEventBadgesCopy(long eventId, Realm realm) throws Exception {
        // The badges are copied out of the given Realm before being emitted.
        return getEventBadges(realm, eventId)
                .flatMap(badgeList -> Single.just(RealmInteractorImpl.copyArrayListProperties(realm, badgeList)));
    }

    private SingleSource removeHolderAttendeesIfNeeded(boolean allComponents, long eventId,
                                                       List attendees) throws Exception {
        // Stored holder attendees are cleared only when all components are being loaded. Partial
        // loads keep the existing ones.
        if (allComponents) {
            return attendeeHolderInteractor.removeHolderAttendeesAsync(
                    1, eventId).andThen(Single.just(attendees));
        }
        return Single.just(attendees);
    }

    private SingleSource insertHolderAttendees(long eventId, List attendees) throws Exception {
        return attendeeHolderInteractor.insertHolderAttendeesAsync(
                1, eventId, attendees, false)
                .andThen(Single.just(attendees));
    }

    private CompletableSource onAddSingleListError(long eventId, Class inputClass,
                                                   Throwable throwable) throws Exception {
        Logger.e(TAG, "addSingleList eventId: " + eventId + " inputClass: " + inputClass +
                "apply: ", throwable);
        // The event id for this class is removed before the error is rethrown, so a failed add
        // leaves no id behind.
        removeEventId(eventId, inputClass);
        return Completable.error(throwable);
    }

    private CompletableSource onRemoveEventError(Throwable throwable) throws Exception {
        Logger.e(TAG, "removeEventCompletely removeComponentWithItsMembers apply: ",
                throwable);
        // A NoSuchElementException is treated as nothing left to remove and completes normally.
        if (throwable instanceof NoSuchElementException) {
            return Completable.complete();
        }
        return Completable.error(throwable);
    }

    private void onRemoveProgress(int totalAmount, OnAsyncSetter setter,
                                  Integer index) throws Exception {
        Logger.d(TAG, "removeEventCompletely accept() called with: index = [" + index +
                "] total = [" + totalAmount + "]");
        // Progress is optional. A null setter means updates are only logged.
        if (setter != null) {
            setter.onObjectResult(new EventProgress(totalAmount, index));
        }
    }

    private SingleSource fetchEventOverviewPair(Event event) throws Exception {
        // Sets the overview on the event itself, then wraps that same event in a pair with true.
        return getEventOverview(event).flatMap(overview -> {
            event.setDescription(overview);
            return Single.just(new Pair<>(true, event));
        });
    }

    private void observeBadgeUpdateSnapshot(final DatabaseReference reference,
                                            final Long lastUpdatedAt,
                                            final SingleEmitter emitter) throws Exception {
        // The value passed is lastUpdatedAt plus one, as a double: 1500 gives 1501.0. A null
        // lastUpdatedAt throws on unboxing.
        reference.child("set")
                .child("single_item")
                .g("last_updated_at")
                .k(lastUpdatedAt + 1.0d)
                .c(new ValueEventListener() {
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        DatabaseException databaseException = error.toException();
                        Logger.e(TAG, "doBadgeUpdate onCancelled: ",
                                databaseException);
                        // The listener can fire after the subscriber has gone away, so the emitter
                        // is checked before signalling.
                        if (!emitter.isDisposed()) {
                            emitter.onError(databaseException);
                        }
                    }

                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        Logger.d(TAG, "doBadgeUpdate onDataChange() called with: dataSnapshot = ["
                                + dataSnapshot + "]");
                        if (!emitter.isDisposed()) {
                            emitter.onSuccess(dataSnapshot);
                        }
                    }
                });
    }

    /**
     * Acceptable realtime errors map to true, and IllegalArgumentException or OnPurposeException
     * map to false. Anything else stays an error.
     */
    private SingleSource onExecuteBadgeUpdateError(Throwable throwable) throws Exception {
        Logger.d(TAG, "executeBadgeUpdate apply() called with: throwable = [" +
                throwable + "]");
        if (RealTimeManager.isAcceptableError(throwable)) {
            return Single.just(true);
        } else if (throwable instanceof IllegalArgumentException ||
                throwable instanceof OnPurposeException) {
            return Single.just(false);
        }
        return Single.error(throwable);
    }

}
