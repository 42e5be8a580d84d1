package com.zalviren.carbon.provider.network.interactor.event;
import androidx.annotation.Nullable;

import com.zalviren.carbon.AnnouncementListQuery;
import com.zalviren.carbon.model.entity.Badge;
import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.model.entity.Event;
import com.zalviren.carbon.model.entity.EventProgress;
import com.zalviren.carbon.model.entity.Item;
import com.zalviren.carbon.model.entity.ItemExchange;
import com.zalviren.carbon.model.entity.Question;
import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.model.entity.jsonapi.AttendeeJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.ItemJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.MidiEventJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.PaginationHolder;
import com.zalviren.carbon.model.entity.jsonapi.PostJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.SessionJsonApi;
import com.zalviren.carbon.model.entity.realtime.RealTime;
import com.zalviren.carbon.model.event.EventLoadingEvent;
import com.zalviren.carbon.model.realm.RealmMyEvents;
import com.zalviren.carbon.model.response.CarbonArrayDocument;
import com.zalviren.carbon.provider.helper.ChatHelper;
import com.zalviren.carbon.provider.helper.EventHelper;
import com.zalviren.carbon.provider.manager.realm.RealmInteractor;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.manager.realtimedatabase.RealTimeManager;
import com.zalviren.carbon.provider.manager.review.CarbonReviewManager;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener;
import com.zalviren.carbon.provider.network.interactor.attendeeholder.AttendeeHolderInteractor;
import com.zalviren.carbon.provider.network.service.AnnouncementGraphQlService;
import com.zalviren.carbon.provider.network.service.EventService;
import com.google.firebase.database.DatabaseReference;
import com.drarerex.frame.provider.event.EventBusManager;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.utils.DateHelper;
import com.drarerex.frame.provider.utils.ListUtils;
import com.drarerex.frame.provider.utils.TextUtilsFrame;
import com.drarerex.frame.provider.widget.FrameCompletableObserver;
import com.drarerex.frame.provider.widget.OnAsyncGetter;
import com.drarerex.frame.provider.widget.OnAsyncSetter;
import com.drarerex.frame.view.base.BasePresenterImpl;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmModel;
import io.realm.RealmQuery;
import io.realm.Sort;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class EventInteractorImpl implements EventInteractor {

    // DELAYS
    protected static final int ADD_CHANGE_LISTENER_DELAY = 2;
    protected static final int LOAD_EVENT_DELAY = 500;

    // REST paths
    private static final String V3_ATTENDEES = "v3/events/%1$s/attendees";
    private static final String V3_COMPONENTS = "v3/events/%1$s/components";
    private static final String V3_COMPONENTS_ID = "v3/events/%1$s/components/%2$s";
    private static final String V3_EVENTS = "v3/events";
    private static final String V3_EVENTS_ID = "v3/events/%1$s";
    private static final String V3_ITEMS = "v3/events/%1$s/components/%2$s/items";
    private static final String V3_POST = "v3/events/%1$s/components/%2$s/posts";
    private static final String V3_SESSIONS = "v3/events/%1$s/components/%2$s/sessions";

    /**
     * Shared by all instances, so bus events posted here reach every presenter listening on that
     * bus.
     */
    private static final EventBusManager EVENT_BUS_MANAGER = BasePresenterImpl.getEventBusManager();

    protected final String TAG = getClass().getSimpleName();
    private final SessionManager sessionManager;
    private final RealmInteractor realmInteractor;
    private final Single<EventService> eventServiceSingle;
    /**
     * Maps each entity class to the ids currently being watched for it. Every access goes through
     * synchronized methods.
     */
    private final HashMap<Class<?>, Set<Long>> watchingEventIds;
    private final CarbonReviewManager carbonReviewManager;
    private final CarbonTelemetryListener telemetry;
    private final AttendeeHolderInteractor attendeeHolderInteractor;
    private final Single<AnnouncementGraphQlService> announcementGraphQlServiceSingle;
    private final DatabaseReference databaseReferenceRoot;
    private CompositeDisposable compositeDisposableEventDependentUpdate;
    private CompositeDisposable compositeDisposableGlobalUpdate;

    public EventInteractorImpl(SessionManager sessionManager,
                               RealmInteractor realmInteractor,
                               Single<EventService> eventServiceSingle,
                               RealTimeManager realTimeManager,
                               CarbonReviewManager carbonReviewManager,
                               CarbonTelemetryListener telemetry,
                               AttendeeHolderInteractor attendeeHolderInteractor,
                               Single<AnnouncementGraphQlService> announcementGraphQlServiceSingle) {
        this(sessionManager,
            realmInteractor,
            eventServiceSingle,
            realTimeManager, carbonReviewManager,
            telemetry, attendeeHolderInteractor,
            announcementGraphQlServiceSingle,
            false);
    }

    /**
     * Null-safe disposable adder: does nothing when the composite does not exist.
     *
     * @param compositeDisposable the composite to add to
     * @param disposable          the disposable to add
     */
    private synchronized void addDisposable(CompositeDisposable compositeDisposable, Disposable disposable) {
        // Failures while adding are logged and swallowed, so a broken composite never interrupts
        // the caller's chain.
        if (compositeDisposable != null) {
            try {
                compositeDisposable.b(disposable);
            } catch (Exception ex) {
                Logger.e(TAG, "addDisposable: ", ex);
            }
        }
    }

    private synchronized void addDisposableEventDependent(Disposable disposable) {
        addDisposable(compositeDisposableEventDependentUpdate, disposable);
    }

    private synchronized void addDisposableGlobalUpdate(Disposable disposable) {
        addDisposable(compositeDisposableGlobalUpdate, disposable);
    }

    /**
     * Order matters here: the event-dependent reference is obtained first, then the component
     * listeners start, then the event listeners are attached. Any failure goes to
     * onEventDependentListenersError, and a completed chain emits true.
     */
    private synchronized Single<Boolean> addEventDependentChangeListenersAsync(final long eventId, final boolean cleanOutdated) {
        return Single.<DatabaseReference>create(emitter -> touchEventDependentReference(eventId, emitter))
                .flatMap(reference -> startComponentListeners(cleanOutdated, eventId, reference))
                .flatMapCompletable(reference -> addEventChangeListeners(eventId, cleanOutdated, reference))
                .q(e -> onEventDependentListenersError(e)).t(Schedulers.a()).p(Schedulers.a())
                .toSingleDefault(true);
    }

    /**
     * Listens on the "event" node under the root. A change triggers a full event list refresh, and
     * a detail refresh for that event if it is stored locally.
     */
    private synchronized void addGlobalChangeListeners() {
        Logger.info(TAG, "addGlobalChangeListeners() called");

        DatabaseReference databaseReference = databaseReferenceRoot.child("event");
        // The board is stamped one unit past the chat clock's current value.
        RealTimeManager.setUserBoardToLocal(databaseReference, ChatHelper.getNowForChat() + 1, getUser().getId());
        addDisposableGlobalUpdate(RealTimeManager.addItemChangeListenersCompletable(databaseReference, Event.class,
                realTime -> getEvents().r(),
                realTime -> Single.<Boolean>create(emitter -> {
                    // This Realm instance is opened and closed on the thread that runs the
                    // emitter, separate from any caller's instance.
                    Realm realm = Realm.getDefaultInstance();
                    try {
                        //noinspection TryFinallyCanBeTryWithResources
                        boolean exists = RealmInteractorImpl.getRealmObjectById(realm, Event.class, realTime.getId()) != null;
                        emitter.onSuccess(exists);
                    } finally {
                        if (realm != null) {
                            realm.close();
                        }
                    }
                }).flatMapCompletable(needUpdate -> {
                    // only events stored locally are refreshed
                    if (needUpdate)
                        return getEventDetail(realTime.getId()).r();
                    else
                        return Completable.complete();
                }),
                getUser(), false).toSingleDefault(true).r().q(e -> onGlobalChangeListenersError(e)).t(Schedulers.a()).p(Schedulers.a()).subscribeWith(new FrameCompletableObserver()));
    }

    /**
     * Does nothing when no RealmMyEvents record exists. An event already in the list is not added
     * a second time.
     */
    private void addMyEvents(Event event) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransaction(transactionRealm -> {
                RealmMyEvents myEvents = RealmInteractorImpl.getLastObject(transactionRealm, RealmMyEvents.class);
                if (myEvents != null) {
                    List<Event> events = myEvents.getEvents();
                    if (events == null) {
                        events = new RealmList<>();
                    }
                    if (!events.contains(event)) {
                        events.add(event);
                    }
                }
            });
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * shouldWatch runs inside fromCallable. The decision is therefore made when the Single is
     * subscribed, not when it is added to the list.
     */
    private synchronized <T> void addSingleList(List<Single<Boolean>> callables, long componentId, Class<T> clazz, Completable completable) {
        callables.add(Single.fromCallable(() -> shouldWatch(componentId, clazz))
                .flatMap(shouldWatch -> watchIfNeeded(completable, componentId, clazz, shouldWatch)));
    }

    /**
     * The composite is cleared and then disposed. Once disposed it refuses new disposables, so
     * callers must drop the reference.
     */
    private synchronized void clearDisposable(CompositeDisposable compositeDisposable) {
        if (compositeDisposable != null) {
            try {
                compositeDisposable.e();
                compositeDisposable.dispose();
            } catch (Exception ex) {
                Logger.e(TAG, "clearDisposable: ", ex);
            }
        }
    }

    /**
     * Nulling the field makes later event-dependent adds silent no-ops through the null check in
     * addDisposable, until a new composite is assigned.
     */
    private synchronized void clearDisposableEventDependent() {
        clearDisposable(compositeDisposableEventDependentUpdate);
        compositeDisposableEventDependentUpdate = null;
    }

    /**
     * Same rule as the event-dependent composite: after clearing, global adds are ignored until a
     * new composite exists.
     */
    private synchronized void clearDisposableGlobalUpdate() {
        clearDisposable(compositeDisposableGlobalUpdate);
        compositeDisposableGlobalUpdate = null;
    }

    /**
     * Removes one event id from every watched class but keeps the class keys, even when their sets
     * become empty. A missing set is replaced with a throwaway one that is not stored back, so
     * absent keys stay absent.
     */
    private synchronized void clearEventId(long eventId) {
        Iterator<Class<?>> iterator = watchingEventIds.keySet().iterator();
        Class<?> clazz;
        Set<Long> ids;
        while (iterator.hasNext()) {
            clazz = iterator.next();
            ids = watchingEventIds.get(clazz);
            ids = ids == null ? new HashSet<>() : ids;
            ids.remove(eventId);
        }
    }

    private synchronized void clearEventIds() {
        watchingEventIds.clear();
    }

    private Completable deleteDeprecatedEvents() {
        // removeDeprecatedEvents emits a Completable rather than completing itself. The flatMap
        // then runs that Completable as part of this chain.
        return Single.<Completable>create(emitter -> removeDeprecatedEvents(emitter)).flatMapCompletable(Completable::o);
    }

    private synchronized Single<Boolean> doBadgeUpdate(DatabaseReference badgeReference, String userId,
                                                       OnAsyncGetter<Completable, RealTime> onForceUpdate) {
        return doBadgeUpdate(badgeReference, userId, RealTime.class, onForceUpdate);
    }

    /**
     * Reads the stored event before removeEventCompletely deletes it. Its inside flag can then be
     * carried over to the freshly loaded copy. The steps run in order: remove everything, reload,
     * then restore the flag.
     */
    private Single<Boolean> doHardRefresh(long eventId, OnAsyncSetter<EventProgress> onProgress) {
        Realm realm = Realm.getDefaultInstance();
        try {
            Event outsideEvent = RealmInteractorImpl.getAndCopyFromRealmById(realm, Event.class, eventId);
            postBusEvent(new EventLoadingEvent(outsideEvent));
            return removeEventCompletely(eventId)
                            .andThen(loadEventCompletely(eventId, true, onProgress))
                            .flatMapCompletable(insideEvent -> {
                                        // The reloaded event is written again only when the
                                        // earlier local copy was marked inside. Otherwise the
                                        // reload result is kept as is.
                                        if (outsideEvent != null && outsideEvent.isInside()) {
                                            insideEvent.setInside(true);
                                            return RealmInteractorImpl.copyToRealmOrUpdateAsync(insideEvent).r();
                                        } else
                                            return Completable.complete();
                                    }
                            )
                            .toSingleDefault(true)
                            .v(e -> onHardRefreshError(e));
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    private synchronized Single<Boolean> executeBadgeUpdate(DatabaseReference badgeReference, String userId) {
        return executeBadgeUpdate(badgeReference, userId, null);
    }

    // loads the data of a component according to its type
    private synchronized Single<Component> executeFetchingComponent(Event event, Component component) {
        long eventId = event.getId();
        int typeId = component.getTypeId();
        long componentId = component.getId();
        switch (typeId) {
            case 1:
                return getEventOverview(event).t(result -> component);
            case 2:
                return loadSessionComponentCompletely(eventId, componentId).t(result -> component);
            case 3:
                return getMyAttendee(eventId, componentId).t(result -> component);
            case 4:
                return getAnnouncements(eventId, componentId).t(result -> component);
            case 5:
                return getSocialAccounts(eventId, componentId).t(result -> component);
            case 6:
            case 8:
            case 14:
                return loadItemComponentCompletely(eventId, componentId).t(result -> component);
            case 7:
                // The wall loader is a Completable, so the component is supplied as the default
                // value when it completes.
                return getUserSpecificForWall(eventId, componentId).toSingleDefault(component);
            case 9:
                return getWebItem(eventId, componentId).t(result -> component);
            case 10:
                return getMaps(eventId, componentId).t(result -> component);
            case 11:
                return getRegions(eventId, componentId).t(result -> component);
            case 13:
                return getQrItem(eventId, componentId).t(result -> component);
            case 15:
                return getLiveStream(eventId, componentId).t(result -> component);
            default:
                Logger.d(TAG,
                        "loadEventCompletely: componentType was not fetched: componentType: " + typeId
                        + " componentId: " + componentId);
                return Single.just(component);
        }
    }

    private Single<List<Item>> fetchAndPrepareItems(long componentId, long eventId) {
        // Passes 0L as the last-updated timestamp for callers that have no stored timestamp.
        return fetchAndPrepareItems(componentId, eventId, 0L);
    }

    private Single<List<Session>> fetchAndPrepareSessions(long eventId, long componentId) {
        return fetchAndPrepareSessions(eventId, componentId, 0L);
    }

    /**
     * Builds an OR chain over the component ids. For components with ids 3 and 7 the query becomes
     * componentId == 3 OR componentId == 7. A null or empty list falls back to componentId == -1,
     * so the query is never left unfiltered.
     */
    private synchronized <T> RealmQuery<T> filterByComponentId(List<Component> components, RealmQuery<T> realmQuery) {
        if (ListUtils.isNotEmpty(components)) {
            int size = components.size();
            Component component;
            for (int i = 0; i < size; i++) {
                component = components.get(i);
                if (component != null) {
                    realmQuery.equalTo("componentId", component.getId());
                    // No or() follows the last element, so the chain does not end on a dangling
                    // operator.
                    if (i != size - 1) {
                        realmQuery.or();
                    }
                }
            }
        } else {
            // The -1 sentinel keeps an empty component list from matching every row of the class.
            realmQuery.equalTo("componentId", -1);
        }
        return realmQuery;
    }

    private Single<List<AnnouncementListQuery.Node>> getAnnouncementListGraphQl(long eventId) {
        return announcementGraphQlServiceSingle
                .flatMap(eventService -> eventService.getAnnouncementList(eventId))
                .flatMap(response -> toAnnouncementNodes(response));
    }

    private Single<CarbonArrayDocument<AttendeeJsonApi>> getAttendeeListJsonApi(String lastRetrieveDataTimestamp,
                                                                                long eventId,
                                                                                String include,
                                                                                boolean allAttendees,
                                                                                @Nullable List<Badge> filter,
                                                                                int type) {
        return eventServiceSingle.flatMap(eventService -> requestAttendeeList(eventId, lastRetrieveDataTimestamp, include, allAttendees, filter, type, eventService));
    }

    private Single<RealmQuery<Event>> getCommunityQuery(Realm realm) {
        return getEventQueryByGatheringType(realm, "community");
    }

    private <T extends RealmModel> RealmQuery<T> getComponentItemsQuery(Class<T> clazz, Realm realm, long componentId) {
        return realm.where(clazz)
                .equalTo("componentId", componentId);
    }

    /**
     * Current and upcoming events are those whose location end time is at or after the start of
     * today in UTC, in seconds. An event ending later today still counts as current.
     */
    private Single<RealmQuery<Event>> getCurrentAndUpcomingEventQuery(Realm realm) {
        return getEventLocationEndTimeQuery(realm)
                .flatMap(query -> Single.just(query.greaterThanOrEqualTo("eventLocations.endTime", DateHelper.getSecondsAtStartOfDay("Etc/UTC"))));
    }

    private DatabaseReference getDatabaseReferenceEventDependentEventId(long eventId) {
        return getDatabaseReferenceEventDependentEventId(eventId, "");
    }

    private DatabaseReference getDatabaseReferenceEventDependentEventIdBadge(long eventId) {
        return getDatabaseReferenceEventDependentEventIdBadge(eventId, "");
    }

    private DatabaseReference getDatabaseReferenceRoot() {
        return databaseReferenceRoot;
    }

    private DatabaseReference getDatabaseReferenceUserDependent() {
        return getDatabaseReferenceUserDependent("");
    }

    private DatabaseReference getEventDependentHardRefreshReference(DatabaseReference databaseReference, long eventId) {
        return databaseReference.child("event_dependent").child(String.valueOf(eventId)).child("hard_refresh");
    }

    private Single<CarbonArrayDocument<MidiEventJsonApi>> getEventListJsonApiPage(String url) {
        return eventServiceSingle
                .flatMap(eventService -> eventService.getEventListJsonApi(url).I());
    }

    /**
     * Both time queries first require at least one location with an end time. Realm matches a
     * list-link condition if any location satisfies it.
     */
    private Single<RealmQuery<Event>> getEventLocationEndTimeQuery(Realm realm) {
        return getEventQuery(realm)
                .flatMap(query -> Single.just(query.isNotEmpty("eventLocations").isNotNull("eventLocations.endTime")));
    }

    private Single<RealmQuery<Event>> getEventQuery(Realm realm) {
        return getEventQueryByGatheringType(realm, "event");
    }

    private Single<RealmQuery<Event>> getEventQueryByGatheringType(Realm realm, String gatheringType) {
        return Single.create(emitter -> {
            emitter.onSuccess(realm.where(Event.class)
                    .equalTo("gatheringType", gatheringType));
        });
    }

    private Single<CarbonArrayDocument<ItemJsonApi>> getItemListJsonApiPage(String url) {
        return eventServiceSingle
                .flatMap(eventService -> eventService.getItemListJsonApi(url).I());
    }

    private Single<CarbonArrayDocument<MidiEventJsonApi>> getMyEventListJsonApiPage(String url) {
        return eventServiceSingle
                .flatMap(eventService -> eventService.getMyEventListJsonApi(url).I());
    }

    /**
     * Past events end before the start of today in UTC. This is the exact complement of the
     * current-and-upcoming condition on the same field.
     */
    private Single<RealmQuery<Event>> getPastEventQuery(Realm realm) {
        return getEventLocationEndTimeQuery(realm)
                .flatMap(query -> Single.just(query.lessThan("eventLocations.endTime", DateHelper.getSecondsAtStartOfDay("Etc/UTC"))));
    }

    private Single<PaginationHolder<List<Question>>> getQuestionListPage(String pageUrlPostfix, long eventId, long componentId, @Nullable Long sessionId, @Nullable Long liveStreamId) {
        return eventServiceSingle.flatMap(eventService -> {

            // A positive session id takes precedence over a live stream id. With neither, the
            // component-level Q&A item is used. For event 5, component 9 and session 12 the path
            // is v4/events/5/components/9/sessions/12/question_and_answer/questions.
            String postfix = sessionId != null && sessionId > 0 ? String.format("v4/events/%1$s/components/%2$s%3$s/%4$s/question_and_answer/questions", eventId, componentId, "/sessions", sessionId) :
                    liveStreamId != null && liveStreamId > 0 ? String.format("v4/events/%1$s/components/%2$s%3$s/%4$s/question_and_answer/questions", eventId, componentId, "/live_streams", liveStreamId) :
                    String.format("v4/events/%1$s/components/%2$s/qa_item/question_and_answer/questions", eventId, componentId);

            // The page postfix is appended only when it is non-empty, so the first request hits
            // the bare path.
            return eventService.getQaListJsonApi(postfix + (TextUtilsFrame.isNotEmpty(pageUrlPostfix) ? pageUrlPostfix : ""))
                    .I();

        })
                .flatMap(questionListJsonApi -> Single.just(Question.fromJsonApi(questionListJsonApi))
                        .flatMap(questions -> Single.just(new PaginationHolder<>(questions, questionListJsonApi.getMetaJsonApi(), questionListJsonApi.getLinkJsonApi())))
                );
    }

    private Single<CarbonArrayDocument<SessionJsonApi>> getSessionListJsonApiPage(String url) {
        return eventServiceSingle
                .flatMap(eventService -> eventService.getSessionListJsonApi(url).I());
    }

    private RealmQuery<Session> getSessionsQuery(Realm realm) {
        return realm.where(Session.class)
                .sort("startTime", Sort.ASCENDING);
    }

    private Single<CarbonArrayDocument<ItemJsonApi>> getUnknownItemListJsonApi(String url) {
        return eventServiceSingle
                .flatMap(eventService -> eventService.getUnknownItemListJsonApi(url).I());
    }

    private Single<CarbonArrayDocument<SessionJsonApi>> getUnknownSessionListJsonApi(String url) {
        return eventServiceSingle
                .flatMap(eventService -> eventService.getUnknownSessionListJsonApi(url).I());
    }

    /**
     * The current user is read fresh on every call rather than cached, so a user change is picked
     * up by later calls.
     */
    private synchronized User getUser() {
        return SessionManager.getCurrentUser();
    }

    private Completable getUserSpecificForWall(long eventId, long componentId) {
        return eventServiceSingle.flatMap(eventService -> eventService.getUserSpecificWall(eventId, componentId).I())
                .flatMapCompletable(postListJsonApi -> saveUserSpecificWallPosts(eventId, postListJsonApi))
                .q(e -> onUserSpecificWallError(e));
    }

    private Completable getUserSpecificItemExchangeList(long eventId, long itemId) {
        return eventServiceSingle.flatMap(eventService -> eventService.getUserSpecificItemExchangeList(eventId, itemId).I())
                .flatMap(itemExcangeListJsonApi -> RealmInteractorImpl.copyToRealmOrUpdateAsync(ItemExchange.fromJsonApi(itemExcangeListJsonApi))).r()
                .q(e -> onUserSpecificItemExchangeError(e));
    }

    private Single<CarbonArrayDocument<PostJsonApi>> getWallPostListJsonApiPage(String pageUrl, long eventId, long componentId) {
        return eventServiceSingle.flatMap(eventService -> {
            // For event 5 and component 9 this gives v4/events/5/components/9/posts, with the page
            // suffix appended when present.
            String url = String.format("v4/events/%1$s/components/%2$s/posts", eventId, componentId);
            return eventService.getPostListJsonApi(url + (TextUtilsFrame.isNotEmpty(pageUrl) ? pageUrl : "")).I();
        });
    }

    private Single<List<MidiEventJsonApi>> getWholeEventListJsonApi() {
        // Starts from the first page URL. Walking through the remaining pages is left to
        // fetchAllEventPages.
        return Single.fromCallable(() -> "v4/events").flatMap(url -> fetchAllEventPages(url));
    }

    private Single<List<ItemJsonApi>> getWholeItemListJsonApi(long eventId, long componentId, long lastUpdatedAtTimestamp) {
        // The base items URL is passed through the timestamp helper before paging starts, so only
        // the adjusted URL is fetched page by page.
        return Single.fromCallable(() -> String.format("v4/events/%1$s/components/%2$s/items", eventId, componentId))
                .flatMap(url -> EventHelper.getTimestampDifferenceUrl(url, lastUpdatedAtTimestamp))
                .flatMap(url -> fetchAllItemPages(eventId, componentId, url));
    }
}
