/*
 * Event data layer behind EventInteractor. Network calls subscribe to the injected service Single,
 * map the JSON:API or response body to entities, and in most cases merge them with what Realm
 * already holds, write them back and post an update event on the shared bus. A full event load is
 * one chain: fetch the components, read the event detail, fetch each component's contents in
 * parallel with weighted progress, attach that event's Firebase listeners, then reschedule session
 * reminders after a short main-thread delay. Badge and hard-refresh checks read only realtime
 * entries newer than a per-user marker kept by RealTimeManager, and move that marker forward once
 * an entry is handled. watchingEventIds and the two CompositeDisposable fields are the shared
 * state; synchronized methods guard them and decide whether a listener for an event and entity
 * class is attached again.
 */
package com.zalviren.carbon.provider.network.interactor.event;
import android.graphics.Bitmap;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.zalviren.carbon.AnnouncementListQuery;
import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.Announcement;
import com.zalviren.carbon.model.entity.Attendee;
import com.zalviren.carbon.model.entity.AttendeeHolder;
import com.zalviren.carbon.model.entity.Badge;
import com.zalviren.carbon.model.entity.Comment;
import com.zalviren.carbon.model.entity.CommentedPostIds;
import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.model.entity.ComponentNotify;
import com.zalviren.carbon.model.entity.CustomTab;
import com.zalviren.carbon.model.entity.Description;
import com.zalviren.carbon.model.entity.Event;
import com.zalviren.carbon.model.entity.EventLocation;
import com.zalviren.carbon.model.entity.EventProgress;
import com.zalviren.carbon.model.entity.Item;
import com.zalviren.carbon.model.entity.ItemExchange;
import com.zalviren.carbon.model.entity.LikedPostIds;
import com.zalviren.carbon.model.entity.LiveStream;
import com.zalviren.carbon.model.entity.Map;
import com.zalviren.carbon.model.entity.Post;
import com.zalviren.carbon.model.entity.QrItem;
import com.zalviren.carbon.model.entity.Question;
import com.zalviren.carbon.model.entity.QuestionAndAnswer;
import com.zalviren.carbon.model.entity.Region;
import com.zalviren.carbon.model.entity.ReportedPostIds;
import com.zalviren.carbon.model.entity.Review;
import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.model.entity.SessionExchange;
import com.zalviren.carbon.model.entity.SocialAccount;
import com.zalviren.carbon.model.entity.Track;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.model.entity.Version;
import com.zalviren.carbon.model.entity.WebItem;
import com.zalviren.carbon.model.entity.jsonapi.AttendeeJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.ItemJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.MidiEventJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.PaginationHolder;
import com.zalviren.carbon.model.entity.jsonapi.PostJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.QuestionJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.SessionJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.WallUserSpecificJsonApi;
import com.zalviren.carbon.model.entity.realtime.BadgeIdsRealtime;
import com.zalviren.carbon.model.entity.realtime.CommentCreatedAtRealtime;
import com.zalviren.carbon.model.entity.realtime.CreatedAtRealtime;
import com.zalviren.carbon.model.entity.realtime.PostComment;
import com.zalviren.carbon.model.entity.realtime.PostLike;
import com.zalviren.carbon.model.entity.realtime.RealTime;
import com.zalviren.carbon.model.entity.realtime.SessionDetailRealtime;
import com.zalviren.carbon.model.entity.realtime.SessionJoin;
import com.zalviren.carbon.model.entity.realtime.SessionRating;
import com.zalviren.carbon.model.entity.realtime.TrackBadgeRealtime;
import com.zalviren.carbon.model.entity.realtime.UserBoard;
import com.zalviren.carbon.model.event.BadgeUpdateProgressEvent;
import com.zalviren.carbon.model.event.QuitBannedAttendeeFromEvent;
import com.zalviren.carbon.model.event.ClearSessionEvent;
import com.zalviren.carbon.model.event.CommentTimestampEvent;
import com.zalviren.carbon.model.event.EventLoadingEvent;
import com.zalviren.carbon.model.event.PostTimestampEvent;
import com.zalviren.carbon.model.event.RemoveChangeListenerEvent;
import com.zalviren.carbon.model.event.UpdateAnnouncementListEvent;
import com.zalviren.carbon.model.event.UpdateCommunityExistenceEvent;
import com.zalviren.carbon.model.event.UpdateComponentEvent;
import com.zalviren.carbon.model.event.UpdateComponentListEvent;
import com.zalviren.carbon.model.event.UpdateItemListEvent;
import com.zalviren.carbon.model.event.UpdateLiveStreamEvent;
import com.zalviren.carbon.model.event.UpdatePostListEvent;
import com.zalviren.carbon.model.event.UpdateSessionListEvent;
import com.zalviren.carbon.model.realm.RealmFeaturedEvents;
import com.zalviren.carbon.model.realm.RealmMyEvents;
import com.zalviren.carbon.model.request.ContactPlannerRequest;
import com.zalviren.carbon.model.request.JoinEventRequest;
import com.zalviren.carbon.model.request.QARequest;
import com.zalviren.carbon.model.request.ReviewRequest;
import com.zalviren.carbon.model.request.RoomRequest;
import com.zalviren.carbon.model.request.VotePollRequest;
import com.zalviren.carbon.model.request.WatcherRequest;
import com.zalviren.carbon.model.response.AttendeeResponse;
import com.zalviren.carbon.model.response.BaseResponse;
import com.zalviren.carbon.model.response.CarbonArrayDocument;
import com.zalviren.carbon.model.response.CarbonBaseDocumentResponse;
import com.zalviren.carbon.model.response.CarbonObjectDocument;
import com.zalviren.carbon.model.response.PollAnswersResponse;
import com.zalviren.carbon.model.response.PollListResponse;
import com.zalviren.carbon.model.response.PollResponse;
import com.zalviren.carbon.model.response.VersionCheckResponse;
import com.zalviren.carbon.model.response.VideoRoomListResponse;
import com.zalviren.carbon.model.response.VideoRoomResponse;
import com.zalviren.carbon.model.response.WatcherResponse;
import com.zalviren.carbon.provider.enums.ComponentType;
import com.zalviren.carbon.provider.helper.AttendeeHelper;
import com.zalviren.carbon.provider.helper.CarbonAppInfoHelper;
import com.zalviren.carbon.provider.helper.ChatHelper;
import com.zalviren.carbon.provider.helper.EventHelper;
import com.zalviren.carbon.provider.helper.ListItemHelper;
import com.zalviren.carbon.provider.helper.ReminderHelper;
import com.zalviren.carbon.provider.helper.SessionHelper;
import com.zalviren.carbon.provider.helper.UserHelper;
import com.zalviren.carbon.provider.helper.WallHelper;
import com.zalviren.carbon.provider.manager.error.InternalServerErrorManager;
import com.zalviren.carbon.provider.manager.realm.RealmInteractor;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.manager.realtimedatabase.RealTimeManager;
import com.zalviren.carbon.provider.manager.review.CarbonReviewManager;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener;
import com.zalviren.carbon.provider.network.helper.MoshiHelper;
import com.zalviren.carbon.provider.network.interactor.attendeeholder.AttendeeHolderInteractor;
import com.zalviren.carbon.provider.network.service.AnnouncementGraphQlService;
import com.zalviren.carbon.provider.network.service.EventService;
import com.zalviren.carbon.view.home.HomeActivity;
import com.google.common.eventbus.Subscribe;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.drarerex.frame.provider.event.EventBusManager;
import com.drarerex.frame.provider.helper.AppInfoHelper;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.helper.ResourceHelper;
import com.drarerex.frame.provider.manager.OfflineErrorManager;
import com.drarerex.frame.provider.utils.DateHelper;
import com.drarerex.frame.provider.utils.ListUtils;
import com.drarerex.frame.provider.utils.NetworkUtil;
import com.drarerex.frame.provider.utils.StringJoinerFrame;
import com.drarerex.frame.provider.utils.TextUtilsFrame;
import com.drarerex.frame.provider.utils.exception.OnPurposeException;
import com.drarerex.frame.provider.widget.FrameCompletableObserver;
import com.drarerex.frame.provider.widget.OnAsyncGetter;
import com.drarerex.frame.provider.widget.OnAsyncSetter;
import com.drarerex.frame.view.base.BasePresenterImpl;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmModel;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Loads, refreshes and removes events and their components, keeps per-user read markers in the
 * realtime database, and reports fetch progress.
 * <p>
 * Event-level data access: network calls go through the event service, and results are mirrored
 * into Realm so that list screens and offline fallbacks can read them. Realm-bound getters take
 * the caller's Realm, so their results stay tied to that instance's thread and lifetime.
 * <p>
 * Builds event data from the network, writes it to Realm and reacts to realtime badge changes. The
 * event bus and global listeners are attached only when the instance is created in the foreground.
 */
public class EventInteractorImpl implements EventInteractor {

    // DELAYS
    protected static final int ADD_CHANGE_LISTENER_DELAY = 2;
    protected static final int LOAD_EVENT_DELAY = 500;

    // REST paths
    private static final String V3_ATTENDEES = "v3/events/%1$s/attendees";
    /**
     * The v3 templates use positional String.format placeholders: %1$s sits after "events/" and
     * %2$s after "components/".
     */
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
     * One bus manager, fetched once, is shared by every instance of this class.
     */
    private static final EventBusManager EVENT_BUS_MANAGER = BasePresenterImpl.getEventBusManager();

    /**
     * getClass() is resolved at run time, so a subclass logs under its own simple name.
     */
    protected final String TAG = getClass().getSimpleName();
    private final SessionManager sessionManager;
    private final RealmInteractor realmInteractor;
    /**
     * Every network method flatMaps over this Single, so the service is only obtained when the
     * returned chain is subscribed, not when the method is called.
     */
    private final Single<EventService> eventServiceSingle;
    /**
     * Maps each entity class to the ids currently being watched for it. Every access goes through
     * synchronized methods.
     * Event ids already being watched, keyed by class; guarded by the synchronized methods that
     * read and write it.
     */
    private final HashMap<Class<?>, Set<Long>> watchingEventIds;
    private final CarbonReviewManager carbonReviewManager;
    private final CarbonTelemetryListener telemetry;
    private final AttendeeHolderInteractor attendeeHolderInteractor;
    private final Single<AnnouncementGraphQlService> announcementGraphQlServiceSingle;
    /**
     * Set once in the constructor from RealTimeManager. Every event_dependent, user_dependent, v4
     * and badge path in this class is built as a child of this reference.
     */
    private final DatabaseReference databaseReferenceRoot;
    /**
     * Created in the constructor. clearDisposableEventDependent disposes it and sets it to null,
     * and from then on addDisposable skips anything handed to it because of its null check.
     */
    private CompositeDisposable compositeDisposableEventDependentUpdate;
    /**
     * Holds the subscription made by addGlobalChangeListeners. It follows the same
     * null-after-clear rule as the event-dependent composite.
     */
    private CompositeDisposable compositeDisposableGlobalUpdate;

    /**
     * Builds a background instance: passing false skips bus registration and global change
     * listeners, so this instance does not react to ClearSessionEvent or
     * RemoveChangeListenerEvent.
     */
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
        // Synchronized together with clearDisposable, so an add cannot interleave with the clear
        // and dispose of the same composite. A failure inside add is only logged, and the
        // disposable is then not tracked.
        if (compositeDisposable != null) {
            try {
                compositeDisposable.add(disposable);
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
     * Returns true once every listener for the event is registered or already present.
     * cleanOutdated chooses between the immediate path, which first marks all boards as read, and
     * a 2-second delayed start.
     */
    private synchronized Single<Boolean> addEventDependentChangeListenersAsync(final long eventId, final boolean cleanOutdated) {
        // The reference produced by the first step is event_dependent/<eventId> under the root;
        // addEventChangeListeners builds its own references from the event id.
        return Single.<DatabaseReference>create(emitter -> touchEventDependentReference(eventId, emitter))
                .flatMap(reference -> startComponentListeners(cleanOutdated, eventId, reference))
                .flatMapCompletable(reference -> addEventChangeListeners(eventId, cleanOutdated, reference))
                .onErrorResumeNext(e -> onEventDependentListenersError(e)).subscribeOn(Schedulers.computation()).observeOn(Schedulers.computation())
                .toSingleDefault(true);
    }

    /**
     * Runs only for foreground instances, from the constructor, so it relies on
     * databaseReferenceRoot and the global composite already being assigned there.
     */
    private synchronized void addGlobalChangeListeners() {
        Logger.info(TAG, "addGlobalChangeListeners() called");

        DatabaseReference databaseReference = databaseReferenceRoot.child("event");
        // Stores now + 1 from ChatHelper as this user's local marker for the "event" node before
        // the listener is attached.
        RealTimeManager.setUserBoardToLocal(databaseReference, ChatHelper.getNowForChat() + 1, getUser().getId());
        // The first getter handles a change to the whole list by refetching every event.
        // getEvents() uses the offline cache and, through onEventListUpdated, also deletes local
        // events that are not in the user's events.
        addDisposableGlobalUpdate(RealTimeManager.addItemChangeListenersCompletable(databaseReference, Event.class,
                new OnAsyncGetter<Completable, RealTime>() {
                    @Override
                    public Completable onGet(RealTime realTime) {
                        // ignoreElement drops the event list because the listener only needs
                        // completion. The refreshed data reaches screens through Realm and the bus
                        // events posted along the way.
                        return getEvents().ignoreElement();
                    }
                },
                new OnAsyncGetter<Completable, RealTime>() {
                    @Override
                    public Completable onGet(RealTime realTime) {
                        // The second getter handles a change to a single event: it reads local
                        // existence on the subscribing thread, then decides whether to fetch that
                        // event's detail.
                        return Single.<Boolean>create(emitter -> {
                    // This Realm is opened and closed inside the emitter, and only a boolean
                    // leaves it, so no managed object outlives the instance.
                    Realm realm = Realm.getDefaultInstance();
                    try {
                        //noinspection TryFinallyCanBeTryWithResources
                        boolean exists = RealmInteractorImpl.getRealmObjectById(realm, Event.class, realTime.getId()) != null;
                        // The result is whether the changed event is stored locally.
                        emitter.onSuccess(exists);
                    } finally {
                        if (realm != null) {
                            realm.close();
                        }
                    }
                }).flatMapCompletable(needUpdate -> {
                    // only events stored locally are refreshed
                    if (needUpdate)
                        return getEventDetail(realTime.getId()).ignoreElement();
                    else
                        return Completable.complete();
                });
                    }
                },
                getUser(), false).toSingleDefault(true).ignoreElement().onErrorResumeNext(e -> onGlobalChangeListenersError(e)).subscribeOn(Schedulers.computation()).observeOn(Schedulers.computation()).subscribeWith(new FrameCompletableObserver()));
    }

    private void addMyEvents(Event event) {
        Realm realm = Realm.getDefaultInstance();
        try {
            // Runs in a transaction on the default Realm, so the change is committed before close.
            // When no RealmMyEvents object exists, nothing is added.
            realm.executeTransaction(transactionRealm -> {
                RealmMyEvents myEvents = RealmInteractorImpl.getLastObject(transactionRealm, RealmMyEvents.class);
                if (myEvents != null) {
                    List<Event> events = myEvents.getEvents();
                    if (events == null) {
                        events = new RealmList<>();
                    }
                    // The contains check stops a duplicate entry when the same event is joined or
                    // loaded more than once.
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
     * Adds one deferred registration to the list. shouldWatch runs only when the returned Single
     * is subscribed, so the check and claim in willContinue happen at merge time, not while the
     * list is built.
     */
    private synchronized <T> void addSingleList(List<Single<Boolean>> callables, long componentId, Class<T> clazz, Completable completable) {
        // The completable passed in has already been built by the caller. Here it is only
        // subscribed, when no listener of this class is watching the event yet.
        callables.add(Single.fromCallable(() -> shouldWatch(componentId, clazz))
                .flatMap(shouldWatch -> watchIfNeeded(completable, componentId, clazz, shouldWatch)));
    }

    /**
     * The composite is unusable once dispose is called, which is why both callers set their field
     * to null right after.
     */
    private synchronized void clearDisposable(CompositeDisposable compositeDisposable) {
        if (compositeDisposable != null) {
            try {
                compositeDisposable.clear();
                compositeDisposable.dispose();
            } catch (Exception ex) {
                Logger.e(TAG, "clearDisposable: ", ex);
            }
        }
    }

    private synchronized void clearDisposableEventDependent() {
        clearDisposable(compositeDisposableEventDependentUpdate);
        compositeDisposableEventDependentUpdate = null;
    }

    private synchronized void clearDisposableGlobalUpdate() {
        clearDisposable(compositeDisposableGlobalUpdate);
        compositeDisposableGlobalUpdate = null;
    }

    /**
     * Removes the event id from the set of every watched class, so each listener type can be
     * attached again for that event.
     */
    private synchronized void clearEventId(long eventId) {
        Iterator<Class<?>> iterator = watchingEventIds.keySet().iterator();
        Class<?> clazz;
        Set<Long> ids;
        while (iterator.hasNext()) {
            clazz = iterator.next();
            ids = watchingEventIds.get(clazz);
            // A missing set is replaced by an empty one that is not stored, so that key is left as
            // it was.
            ids = ids == null ? new HashSet<>() : ids;
            ids.remove(eventId);
        }
    }

    private synchronized void clearEventIds() {
        watchingEventIds.clear();
    }

    /**
     * Completable.merge runs the per-event removals concurrently. With an empty list it completes
     * at once.
     */
    private Completable deleteDeprecatedEvents() {
        // removeDeprecatedEvents emits a list of Completables rather than completing itself. The
        // flatMap then merges them and runs them as part of this chain.
        return Single.<List<Completable>>create(emitter -> removeDeprecatedEvents(emitter)).flatMapCompletable(Completable::merge);
    }

    /**
     * Overload for badge keys whose realtime entries parse as plain RealTime.
     */
    private synchronized Single<Boolean> doBadgeUpdate(DatabaseReference badgeReference, String userId,
                                                       OnAsyncGetter<Completable, RealTime> onForceUpdate) {
        return doBadgeUpdate(badgeReference, userId, RealTime.class, onForceUpdate);
    }

    /**
     * Wipes and reloads one event. The stored event is read first so that its isInside flag can be
     * carried over onto the reloaded copy; EventLoadingEvent is posted before removal begins.
     */
    private Single<Boolean> doHardRefresh(long eventId, OnAsyncSetter<EventProgress> onProgress) {
        Realm realm = Realm.getDefaultInstance();
        try {
            Event outsideEvent = RealmInteractorImpl.getAndCopyFromRealmById(realm, Event.class, eventId);
            postBusEvent(new EventLoadingEvent(outsideEvent));
            // Removal and reload run in sequence: removeEventCompletely deletes components, wall
            // holders, mini attendees and the event, then loadEventCompletely rebuilds them with
            // addToMyEvents true.
            return removeEventCompletely(eventId)
                            .andThen(loadEventCompletely(eventId, true, onProgress))
                            .flatMapCompletable(insideEvent -> {
                                        // outsideEvent was captured before the finally block
                                        // closed this method's Realm. Only its isInside flag is
                                        // read here, after the chain is subscribed.
                                        if (outsideEvent != null && outsideEvent.isInside()) {
                                            insideEvent.setInside(true);
                                            return RealmInteractorImpl.copyToRealmOrUpdateAsync(insideEvent).ignoreElement();
                                        } else
                                            return Completable.complete();
                                    }
                            )
                            .toSingleDefault(true)
                            .onErrorResumeNext(e -> onHardRefreshError(e));
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Overload without a progress setter. Only the attendee branch of executeBadgeUpdate uses one,
     * through doHardRefresh.
     */
    private synchronized Single<Boolean> executeBadgeUpdate(DatabaseReference badgeReference, String userId) {
        return executeBadgeUpdate(badgeReference, userId, null);
    }

    // loads the data of a component according to its type
    private synchronized Single<Component> executeFetchingComponent(Event event, Component component) {
        long eventId = event.getId();
        int typeId = component.getTypeId();
        long componentId = component.getId();
        // Each branch maps its own result back to the same Component, so callers always receive
        // the component they passed. Types 6, 8 and 14 share the item loader.
        switch (typeId) {
            case 1:
                return getEventOverview(event).map(result -> component);
            case 2:
                return loadSessionComponentCompletely(eventId, componentId).map(result -> component);
            case 3:
                return getMyAttendee(eventId, componentId).map(result -> component);
            case 4:
                return getAnnouncements(eventId, componentId).map(result -> component);
            case 5:
                return getSocialAccounts(eventId, componentId).map(result -> component);
            case 6:
            case 8:
            case 14:
                return loadItemComponentCompletely(eventId, componentId).map(result -> component);
            case 7:
                // The wall fetch is a Completable whose errors getUserSpecificForWall already
                // swallows, so this branch always yields the component.
                return getUserSpecificForWall(eventId, componentId).toSingleDefault(component);
            case 9:
                return getWebItem(eventId, componentId).map(result -> component);
            case 10:
                return getMaps(eventId, componentId).map(result -> component);
            case 11:
                return getRegions(eventId, componentId).map(result -> component);
            case 13:
                return getQrItem(eventId, componentId).map(result -> component);
            case 15:
                return getLiveStream(eventId, componentId).map(result -> component);
            // Types with no branch, for example 12, are logged and passed through unchanged; no
            // network call is made for them.
            default:
                Logger.d(TAG,
                        "loadEventCompletely: componentType was not fetched: componentType: " + typeId
                        + " componentId: " + componentId);
                return Single.just(component);
        }
    }

    /**
     * Forwards to the three-argument overload with 0 as the last-update timestamp.
     */
    private Single<List<Item>> fetchAndPrepareItems(long componentId, long eventId) {
        return fetchAndPrepareItems(componentId, eventId, 0L);
    }

    /**
     * Forwards with 0 as the last-sync value, so fetchAndPrepareSessions neither asks for a
     * difference nor flags sessions as updated.
     */
    private Single<List<Session>> fetchAndPrepareSessions(long eventId, long componentId) {
        return fetchAndPrepareSessions(eventId, componentId, 0L);
    }

    /**
     * Turns a component list into an OR chain on componentId. For components 5 and 9 the query
     * becomes componentId == 5 OR componentId == 9.
     */
    private synchronized <T> RealmQuery<T> filterByComponentId(List<Component> components, RealmQuery<T> realmQuery) {
        if (ListUtils.isNotEmpty(components)) {
            int size = components.size();
            Component component;
            for (int i = 0; i < size; i++) {
                component = components.get(i);
                if (component != null) {
                    realmQuery.equalTo("componentId", component.getId());
                    if (i != size - 1) {
                        realmQuery.or();
                    }
                }
            }
        } else {
            // An empty or null list filters on componentId == -1 rather than leaving the query
            // unfiltered, which would return rows from every component.
            realmQuery.equalTo("componentId", -1);
        }
        return realmQuery;
    }

    private Single<List<AnnouncementListQuery.Node>> getAnnouncementListGraphQl(long eventId) {
        // Uses the GraphQL service, not the JSON:API EventService; the node list is only logged
        // and passed on.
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
        // Reorders the arguments into requestAttendeeList, where the timestamp string is treated
        // as an extra endpoint or page suffix.
        return eventServiceSingle.flatMap(eventService -> requestAttendeeList(eventId, lastRetrieveDataTimestamp, include, allAttendees, filter, type, eventService));
    }

    private Single<RealmQuery<Event>> getCommunityQuery(Realm realm) {
        // Communities are Event rows whose gatheringType is "community"; getEventQuery uses
        // "event".
        return getEventQueryByGatheringType(realm, "community");
    }

    private <T extends RealmModel> RealmQuery<T> getComponentItemsQuery(Class<T> clazz, Realm realm, long componentId) {
        return realm.where(clazz)
                .equalTo("componentId", componentId);
    }

    private Single<RealmQuery<Event>> getCurrentAndUpcomingEventQuery(Realm realm) {
        // Keeps events whose location end time is at or after the start of the current UTC day. At
        // 15:00 UTC, an event that ended at 09:00 the same day still counts as current.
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
        // Resolves to <base>/event_dependent/<eventId>/hard_refresh. checkHardRefresh calls it
        // with both the root and the user_dependent/<userId> reference.
        return databaseReference.child("event_dependent").child(String.valueOf(eventId)).child("hard_refresh");
    }

    private Single<CarbonArrayDocument<MidiEventJsonApi>> getEventListJsonApiPage(String url) {
        return eventServiceSingle
                .flatMap(eventService -> eventService.getEventListJsonApi(url).singleOrError());
    }

    private Single<RealmQuery<Event>> getEventLocationEndTimeQuery(Realm realm) {
        // An event with no locations, or with a null end time, matches neither the current nor the
        // past query.
        return getEventQuery(realm)
                .flatMap(query -> Single.just(query.isNotEmpty("eventLocations").isNotNull("eventLocations.endTime")));
    }

    private Single<RealmQuery<Event>> getEventQuery(Realm realm) {
        return getEventQueryByGatheringType(realm, "event");
    }

    private Single<RealmQuery<Event>> getEventQueryByGatheringType(Realm realm, String gatheringType) {
        return Single.create(emitter -> {
            // The query is built when the Single is subscribed, on the subscribing thread. Realm
            // requires that to be the thread that owns the passed instance.
            emitter.onSuccess(realm.where(Event.class)
                    .equalTo("gatheringType", gatheringType));
        });
    }

    private Single<CarbonArrayDocument<ItemJsonApi>> getItemListJsonApiPage(String url) {
        return eventServiceSingle
                .flatMap(eventService -> eventService.getItemListJsonApi(url).singleOrError());
    }

    private Single<CarbonArrayDocument<MidiEventJsonApi>> getMyEventListJsonApiPage(String url) {
        return eventServiceSingle
                .flatMap(eventService -> eventService.getMyEventListJsonApi(url).singleOrError());
    }

    private Single<RealmQuery<Event>> getPastEventQuery(Realm realm) {
        // Uses the same start-of-day UTC boundary as the current query with lessThan, so the
        // boundary instant falls into the current list only.
        return getEventLocationEndTimeQuery(realm)
                .flatMap(query -> Single.just(query.lessThan("eventLocations.endTime", DateHelper.getSecondsAtStartOfDay("Etc/UTC"))));
    }

    private Single<PaginationHolder<List<Question>>> getQuestionListPage(String pageUrlPostfix, long eventId, long componentId, @Nullable Long sessionId, @Nullable Long liveStreamId) {
        return eventServiceSingle.flatMap(eventService -> {

            // A positive session id wins over a live-stream id, which wins over the component's
            // own qa_item. For event 3, component 4 and session 7, the path is
            // v4/events/3/components/4/sessions/7/question_and_answer/questions.
            String postfix = sessionId != null && sessionId > 0 ? String.format("v4/events/%1$s/components/%2$s%3$s/%4$s/question_and_answer/questions", eventId, componentId, "/sessions", sessionId) :
                    liveStreamId != null && liveStreamId > 0 ? String.format("v4/events/%1$s/components/%2$s%3$s/%4$s/question_and_answer/questions", eventId, componentId, "/live_streams", liveStreamId) :
                    String.format("v4/events/%1$s/components/%2$s/qa_item/question_and_answer/questions", eventId, componentId);

            // A non-empty pageUrlPostfix is appended as is, so it must start with the separator
            // the server expects.
            return eventService.getQaListJsonApi(postfix + (TextUtilsFrame.isNotEmpty(pageUrlPostfix) ? pageUrlPostfix : ""))
                    .singleOrError();

        })
                .flatMap(questionListJsonApi -> Single.just(Question.fromJsonApi(questionListJsonApi))
                        .flatMap(questions -> Single.just(new PaginationHolder<>(questions, questionListJsonApi.getMetaJsonApi(), questionListJsonApi.getLinkJsonApi())))
                );
    }

    private Single<CarbonArrayDocument<SessionJsonApi>> getSessionListJsonApiPage(String url) {
        return eventServiceSingle
                .flatMap(eventService -> eventService.getSessionListJsonApi(url).singleOrError());
    }

    private RealmQuery<Session> getSessionsQuery(Realm realm) {
        // Sessions come back ordered by start time; callers add their component filters after this
        // sort.
        return realm.where(Session.class)
                .sort("startTime", Sort.ASCENDING);
    }

    private Single<CarbonArrayDocument<ItemJsonApi>> getUnknownItemListJsonApi(String url) {
        return eventServiceSingle
                .flatMap(eventService -> eventService.getUnknownItemListJsonApi(url).singleOrError());
    }

    private Single<CarbonArrayDocument<SessionJsonApi>> getUnknownSessionListJsonApi(String url) {
        return eventServiceSingle
                .flatMap(eventService -> eventService.getUnknownSessionListJsonApi(url).singleOrError());
    }

    /**
     * May return null. Some callers in this class check for that, and others call getId() on the
     * result directly.
     */
    private synchronized User getUser() {
        return SessionManager.getCurrentUser();
    }

    private Completable getUserSpecificForWall(long eventId, long componentId) {
        // Stores the user's reported, liked and commented post ids. Any failure is logged and
        // swallowed, so a full event load does not fail because of it.
        return eventServiceSingle.flatMap(eventService -> eventService.getUserSpecificWall(eventId, componentId).singleOrError())
                .flatMapCompletable(postListJsonApi -> saveUserSpecificWallPosts(eventId, postListJsonApi))
                .onErrorResumeNext(e -> onUserSpecificWallError(e));
    }

    private Completable getUserSpecificItemExchangeList(long eventId, long itemId) {
        // Saves the user's item exchanges. Errors complete silently, so
        // loadItemComponentCompletely still goes on to fetch the items.
        return eventServiceSingle.flatMap(eventService -> eventService.getUserSpecificItemExchangeList(eventId, itemId).singleOrError())
                .flatMap(itemExcangeListJsonApi -> RealmInteractorImpl.copyToRealmOrUpdateAsync(ItemExchange.fromJsonApi(itemExcangeListJsonApi))).ignoreElement()
                .onErrorResumeNext(e -> onUserSpecificItemExchangeError(e));
    }

    private Single<CarbonArrayDocument<PostJsonApi>> getWallPostListJsonApiPage(String pageUrl, long eventId, long componentId) {
        return eventServiceSingle.flatMap(eventService -> {
            String url = String.format("v4/events/%1$s/components/%2$s/posts", eventId, componentId);
            // pageUrl is appended to the base posts path. An empty value fetches the first page.
            return eventService.getPostListJsonApi(url + (TextUtilsFrame.isNotEmpty(pageUrl) ? pageUrl : "")).singleOrError();
        });
    }

    private Single<List<MidiEventJsonApi>> getWholeEventListJsonApi() {
        // fromCallable defers the path until subscription. fetchAllEventPages hands it and a
        // per-page fetcher to MoshiHelper, which returns the combined list.
        return Single.fromCallable(() -> "v4/events").flatMap(url -> fetchAllEventPages(url));
    }

    private Single<List<ItemJsonApi>> getWholeItemListJsonApi(long eventId, long componentId, long lastUpdatedAtTimestamp) {
        // EventHelper turns the base path and last-update timestamp into the request URL, and
        // every page then goes through handleResponseForDifference with the "item" key.
        return Single.fromCallable(() -> String.format("v4/events/%1$s/components/%2$s/items", eventId, componentId))
                .flatMap(url -> EventHelper.getTimestampDifferenceUrl(url, lastUpdatedAtTimestamp))
                .flatMap(url -> fetchAllItemPages(eventId, componentId, url));
    }

    private Single<List<MidiEventJsonApi>> getWholeMyEventListJsonApi() {
        return Single.fromCallable(() -> "v4/events/attended")
                .flatMap((url) -> getWholeMyEventListFromUrl(url));
    }

    private Single<List<SessionJsonApi>> getWholeSessionListJsonApi(final long eventId, final long schedulerId, long eventLastSync) {
        return Single.fromCallable(() -> String.format("v4/events/%1$s/components/%2$s/sessions", eventId, schedulerId))
                .flatMap((url) -> EventHelper.getTimestampDifferenceUrl(url, eventLastSync))
                .flatMap((url) -> getWholeSessionListFromUrl(eventId, schedulerId, url));
    }

    private Single<List<ItemJsonApi>> getWholeUnknownItemListJsonApi(final long eventId, String eventLastSync) {
        // Fetches items the app does not know yet. The id string from prepareUnknownIds is handed
        // to EventHelper, which drives the v4/events/<id>/items requests.
        return EventHelper.getWholeUnknownChildListJsonApi(eventLastSync,
                new OnAsyncGetter<String, String>() {
                    @Override
                    public String onGet() {
                        return String.format("v4/events/%1$s/items", eventId);
                    }
                },
                new OnAsyncGetter<Single<CarbonArrayDocument<ItemJsonApi>>, String>() {
                    @Override
                    public Single<CarbonArrayDocument<ItemJsonApi>> onGet(String timeStamp) {
                        return getUnknownItemListJsonApi(timeStamp);
                    }
                });
    }

    private Single<List<SessionJsonApi>> getWholeUnknownSessionListJsonApi(final long eventId, String eventLastSync) {
        return EventHelper.getWholeUnknownChildListJsonApi(eventLastSync,
                new OnAsyncGetter<String, String>() {
                    @Override
                    public String onGet() {
                        return String.format("v4/events/%1$s/sessions", eventId);
                    }
                },
                new OnAsyncGetter<Single<CarbonArrayDocument<SessionJsonApi>>, String>() {
                    @Override
                    public Single<CarbonArrayDocument<SessionJsonApi>> onGet(String timeStamp) {
                        return getUnknownSessionListJsonApi(timeStamp);
                    }
                });
    }

    private Completable handleAccessAttemptResponse(CarbonBaseDocumentResponse jsonApiResponse) {
        // A response that carries error metadata is turned into an OnPurposeException even though
        // the HTTP call succeeded, so callers see a failed Completable.
        if (jsonApiResponse.getFirstErrorMetaJsonApi() != null) {
            return Completable.error(new OnPurposeException(jsonApiResponse.getRetCode(),
                    jsonApiResponse.getRetTitle(),
                    jsonApiResponse.getRetMessage()));
        }

        return Completable.complete();
    }

    private Completable handleBadgeIdsRealtimeTask(BadgeIdsRealtime realtime,
                                                   int actionType) {
        // The realtime entry is wrapped in a callable so the rest of the work starts on
        // subscription. type 2 is used for sessions and 6 for items.
        return Single
                .fromCallable(new BadgeIdsRealtimeCallable(realtime))
                .flatMapCompletable((badgeIdsRealtime) -> applyBadgeIdsRealtime(actionType, badgeIdsRealtime));
    }

    private Single<List<Item>> handleItemListResponse(List<ItemJsonApi> items) {
        // -1 as the id keeps handleItemListResponse from posting UpdateItemListEvent, since that
        // needs a positive id.
        return handleItemListResponse(items, -1L);
    }

    private Single<List<Session>> handleSessionListResponse(List<SessionJsonApi> sessions) {
        // -1 and false mean no UpdateSessionListEvent is posted and no session is flagged as
        // updated.
        return handleSessionListResponse(sessions, -1L, false);
    }

    // Registers the realtime change listeners of every event dependent node and collects their results.
    private synchronized List<Single<Boolean>> initChangeListenerList(long eventId, boolean enable) {
        // One deferred Single per watched node, each keyed by the class passed to addSingleList.
        // Keys such as PostComment.class and PostLike.class differ from the stored entity
        // Post.class, so willContinue tracks every node separately.
        ArrayList<Single<Boolean>> list = new ArrayList<>();
        DatabaseReference eventReference = getDatabaseReferenceEventDependentEventId(eventId);
        // The v4 variant prefixes the root, so event 42 resolves to v4/event_dependent/42 while
        // eventReference is event_dependent/42.
        DatabaseReference eventReferenceV4 = getDatabaseReferenceEventDependentEventId(eventId, "v4");
        // Announcements: a list change refetches the component's announcements, and a single
        // change refetches just that one by id.
        addSingleList(list, eventId, Announcement.class,
                RealTimeManager.addItemChangeListenersCompletable(eventReference.child("announcement"),
                Announcement.class, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((RealTime) o);
            }

            public Completable onGet(RealTime time) {
                return EventInteractorImpl.this.getAnnouncements(time.getEventId(), time.getComponentId()).ignoreElement();
            }
        }, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((RealTime) o);
            }

            public Completable onGet(RealTime time) {
                return EventInteractorImpl.this.getAnnouncement(time.getEventId(), time.getComponentId(), time.getId())
                        .ignoreElement();
            }
        }, getUser(), enable));
        // Posts: a list change deletes every locally stored member of the wall component, then
        // reloads the first page. A single change only posts a PostTimestampEvent and fetches
        // nothing.
        addSingleList(list, eventId, Post.class,
                RealTimeManager.addItemChangeListenersCompletable(eventReferenceV4.child("post"),
                Post.class, CreatedAtRealtime.class, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((CreatedAtRealtime) o);
            }

            // removeComponentMembers for a wall component also removes its mini attendees, so they
            // come back through getPostList's included users.
            public Completable onGet(CreatedAtRealtime realtime) {
                return EventInteractorImpl.this.removeComponentMembers(realtime.getComponentId())
                        .andThen(EventInteractorImpl.this.getPostList("", realtime.getEventId(), realtime.getComponentId()))
                        .ignoreElement();
            }
        }, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((CreatedAtRealtime) o);
            }

            // Presenters receive the timestamp and decide for themselves whether to load newer
            // posts.
            public Completable onGet(CreatedAtRealtime realtime) {
                return Completable.create(emitter -> {
                    EventInteractorImpl.postBusEvent(new PostTimestampEvent(realtime));
                    emitter.onComplete();
                });
            }
        }, getUser(), enable));
        // Comments have no list handler (null); single changes are only forwarded as
        // CommentTimestampEvent.
        addSingleList(list, eventId, Comment.class,
                RealTimeManager.addItemChangeListenersCompletable(eventReferenceV4.child("comment"),
                Comment.class, CommentCreatedAtRealtime.class, null, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((CommentCreatedAtRealtime) o);
            }

            public Completable onGet(CommentCreatedAtRealtime realtime) {
                return Completable.create(emitter -> {
                    EventInteractorImpl.postBusEvent(new CommentTimestampEvent(realtime));
                    emitter.onComplete();
                });
            }
        }, getUser(), enable));
        // Comment counts are patched on the stored post instead of refetching it, and
        // UpdatePostListEvent is sent for that post's component.
        addSingleList(list, eventId, PostComment.class,
                RealTimeManager.addItemChangeListenersCompletable(eventReferenceV4.child("post_comment"),
                Post.class, PostComment.class, null, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((PostComment) o);
            }

            public Completable onGet(PostComment input) {
                return RealmInteractorImpl.continueWithRealm(new OnAsyncSetter<Realm>() {
                    @Override
                    public void onObjectResult(Realm realm) {
                        // A post that is not stored locally is ignored, so counts only update for
                        // posts already loaded.
                        Post post = RealmInteractorImpl.getAndCopyFromRealmById(realm, Post.class,
                                input.getId());
                        if (post != null) {
                            post.setCommentCount(input.getCommentCount());
                            RealmInteractorImpl.copyToRealmOrUpdateSync(post);
                            EventInteractorImpl.postBusEvent(new UpdatePostListEvent(post.getComponentId()));
                        }
                    }
                });
            }
        }, getUser(), enable));
        // Same pattern as comment counts, but for the like count.
        addSingleList(list, eventId, PostLike.class,
                RealTimeManager.addItemChangeListenersCompletable(eventReferenceV4.child("post_like"),
                Post.class, PostLike.class, null, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((PostLike) o);
            }

            public Completable onGet(PostLike input) {
                return RealmInteractorImpl.continueWithRealm(new OnAsyncSetter<Realm>() {
                    @Override
                    public void onObjectResult(Realm realm) {
                        Post post = RealmInteractorImpl.getAndCopyFromRealmById(realm, Post.class,
                                input.getId());
                        if (post != null) {
                            post.setLikeCount(input.getLikeCount());
                            RealmInteractorImpl.copyToRealmOrUpdateSync(post);
                            EventInteractorImpl.postBusEvent(new UpdatePostListEvent(post.getComponentId()));
                        }
                    }
                });
            }
        }, getUser(), enable));
        // Badge restricted sessions: handleBadgeIdsRealtimeTask with type 2 deletes the local
        // session when none of the user's badges is in its badge ids.
        addSingleList(list, eventId, Session.class,
                RealTimeManager.addItemChangeListenersCompletable(eventReferenceV4.child("session"),
                Session.class, BadgeIdsRealtime.class, null, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((BadgeIdsRealtime) o);
            }

            public Completable onGet(BadgeIdsRealtime realtime) {
                return EventInteractorImpl.this.handleBadgeIdsRealtimeTask(realtime, 2);
            }
        }, getUser(), enable));
        // Only the attendee count is patched, and no bus event is posted, so screens see the
        // change through Realm.
        addSingleList(list, eventId, SessionJoin.class,
                RealTimeManager.addItemChangeListenersCompletable(eventReferenceV4.child("session_join"),
                Session.class, SessionJoin.class, null, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((SessionJoin) o);
            }

            public Completable onGet(SessionJoin sessionJoin) {
                return RealmInteractorImpl.continueWithRealm(new OnAsyncSetter<Realm>() {
                    @Override
                    public void onObjectResult(Realm realm) {
                        Session session = RealmInteractorImpl.getAndCopyFromRealmById(realm, Session.class,
                                sessionJoin.getId());
                        if (session != null) {
                            session.setAttendeeCount(sessionJoin.getAttendeeCount());
                            RealmInteractorImpl.copyToRealmOrUpdateSync(session);
                        }
                    }
                });
            }
        }, getUser(), enable));
        // Stores the new average rating and rating count on the local session, if it exists.
        addSingleList(list, eventId, SessionRating.class,
                RealTimeManager.addItemChangeListenersCompletable(eventReference.child("session_rating"),
                Session.class, SessionRating.class, null, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((SessionRating) o);
            }

            public Completable onGet(SessionRating input) {
                return RealmInteractorImpl.continueWithRealm(new OnAsyncSetter<Realm>() {
                    @Override
                    public void onObjectResult(Realm realm) {
                        Session session = RealmInteractorImpl.getAndCopyFromRealmById(realm, Session.class,
                                input.getId());
                        if (session != null) {
                            session.setAverageRating(input.getAverageRating());
                            session.setRatingCount(input.getRatingCount());
                            RealmInteractorImpl.copyToRealmOrUpdateSync(session);
                        }
                    }
                });
            }
        }, getUser(), enable));
        // Copies the session's chat, polling and Q&A switches and its custom tabs onto the stored
        // session.
        addSingleList(list, eventId, SessionDetailRealtime.class,
                RealTimeManager.addItemChangeListenersCompletable(eventReference.child("session_detail"),
                Session.class, SessionDetailRealtime.class, null, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((SessionDetailRealtime) o);
            }

            public Completable onGet(SessionDetailRealtime input) {
                return RealmInteractorImpl.continueWithRealm(new OnAsyncSetter<Realm>() {
                    @Override
                    public void onObjectResult(Realm realm) {
                        Session session = RealmInteractorImpl.getAndCopyFromRealmById(realm, Session.class,
                                input.getId());
                        if (session != null) {
                            session.setChatEnabled(input.isChatEnabled());
                            session.setPollingEnabled(input.isPollingEnabled());
                            session.setQaEnabled(input.isQaEnabled());
                            boolean customTabEnabled = input.isCustomTabEnabled();
                            List<CustomTab> customTabData = input.getCustomTabData();
                            // Custom tabs are only kept when enabled and actually present
                            if (customTabEnabled && ListUtils.isNotEmptyCollection(customTabData)) {
                                session.setCustomTabEnabled(true);
                                session.setCustomTabs(customTabData);
                            } else {
                                session.setCustomTabEnabled(false);
                                session.setCustomTabs(null);
                            }
                            RealmInteractorImpl.copyToRealmOrUpdateSync(session);
                        }
                    }
                });
            }
        }, getUser(), enable));
        // Component changes refetch the event's component list; only QR components (type 13) then
        // also refetch their content through executeFetchingComponent.
        addSingleList(list, eventId, Component.class,
                RealTimeManager.addItemChangeListenersCompletable(eventReference.child("component"),
                Component.class, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((RealTime) o);
            }

            public Completable onGet(RealTime time) {
                return EventInteractorImpl.this.getComponents(time.getEventId()).flatMapCompletable(components -> {
                    List<Single<Component>> fetchingList = new ArrayList<>();
                    for (Component component : components) {
                        // Components without an event link are skipped, since
                        // executeFetchingComponent needs the event to dispatch.
                        if (13 == component.getTypeId()) {
                            Event event = component.getEvent();
                            if (event != null) {
                                fetchingList.add(EventInteractorImpl.this.executeFetchingComponent(event, component));
                            }
                        }
                    }
                    if (ListUtils.isNotEmptyCollection(fetchingList)) {
                        // lastOrError waits until every QR fetch is done; the list cannot be empty
                        // here because of the check just above.
                        return Single.merge(fetchingList).lastOrError().ignoreElement();
                    }
                    return Completable.complete();
                });
            }
        }, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((RealTime) o);
            }

            public Completable onGet(RealTime time) {
                return EventInteractorImpl.this.getComponent(time.getEventId(), time.getId())
                        .flatMap(component -> {
                            if (13 == component.getTypeId()) {
                                Event event = component.getEvent();
                                if (event != null) {
                                    return EventInteractorImpl.this.executeFetchingComponent(event, component);
                                }
                            }
                            return Single.just(component);
                        }).ignoreElement();
            }
        }, getUser(), enable));
        // Refetches the component on a notify_user change. UpdateComponentEvent is posted only
        // when the realtime entry asks to notify the user.
        addSingleList(list, eventId, ComponentNotify.class,
                RealTimeManager.addItemChangeListenersCompletable(eventReference.child("notify_user")
                .child("component"), ComponentNotify.class, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((RealTime) o);
            }

            public Completable onGet(RealTime time) {
                return EventInteractorImpl.this.getComponents(time.getEventId()).ignoreElement();
            }
        }, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((RealTime) o);
            }

            public Completable onGet(RealTime time) {
                return EventInteractorImpl.this.getComponent(time.getEventId(), time.getId()).flatMapCompletable(component -> {
                    if (time.isNotifyUser()) {
                        EventInteractorImpl.postBusEvent(new UpdateComponentEvent(component, false, true));
                    }
                    return Completable.complete();
                });
            }
        }, getUser(), enable));
        // Same badge filtering as sessions, with type 6 so that the local item is deleted instead.
        addSingleList(list, eventId, Item.class,
                RealTimeManager.addItemChangeListenersCompletable(eventReferenceV4.child("item"),
                Item.class, BadgeIdsRealtime.class, null, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((BadgeIdsRealtime) o);
            }

            public Completable onGet(BadgeIdsRealtime realtime) {
                return EventInteractorImpl.this.handleBadgeIdsRealtimeTask(realtime, 6);
            }
        }, getUser(), enable));
        // Track changes are acknowledged with no local work; track deletions arrive through the
        // badge path in executeBadgeUpdate.
        addSingleList(list, eventId, Track.class,
                RealTimeManager.addItemChangeListenersCompletable(eventReference.child("track"),
                Track.class, null, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((RealTime) o);
            }

            // Completes at once, so the listener stays registered but has no effect on local data.
            public Completable onGet(RealTime time) {
                return Completable.complete();
            }
        }, getUser(), enable));
        // Regions: list changes reload all regions of the component, single changes reload one by
        // id.
        addSingleList(list, eventId, Region.class,
                RealTimeManager.addItemChangeListenersCompletable(eventReference.child("region"),
                Region.class, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((RealTime) o);
            }

            public Completable onGet(RealTime time) {
                return EventInteractorImpl.this.getRegions(time.getEventId(), time.getComponentId()).ignoreElement();
            }
        }, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((RealTime) o);
            }

            public Completable onGet(RealTime time) {
                return EventInteractorImpl.this.getRegion(time.getEventId(), time.getComponentId(), time.getId()).ignoreElement();
            }
        }, getUser(), enable));
        // The event overview is refetched through the event detail, because getEventOverview needs
        // an Event and not just an id.
        addSingleList(list, eventId, Description.class,
                RealTimeManager.addItemChangeListenersCompletable(eventReference.child("description"),
                Description.class, null, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((RealTime) o);
            }

            public Completable onGet(RealTime time) {
                // getEventDetail also refreshes the community flag before the overview is fetched
                // and stored.
                return EventInteractorImpl.this.getEventDetail(time.getEventId())
                        .flatMap(EventInteractorImpl.this::getEventOverview).ignoreElement();
            }
        }, getUser(), enable));
        // Social accounts follow the same list and single split as regions.
        addSingleList(list, eventId, SocialAccount.class,
                RealTimeManager.addItemChangeListenersCompletable(eventReference.child("social_account"),
                SocialAccount.class, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((RealTime) o);
            }

            public Completable onGet(RealTime time) {
                return EventInteractorImpl.this.getSocialAccounts(time.getEventId(), time.getComponentId()).ignoreElement();
            }
        }, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((RealTime) o);
            }

            public Completable onGet(RealTime time) {
                return EventInteractorImpl.this.getSocialAccount(time.getEventId(), time.getComponentId(), time.getId())
                        .ignoreElement();
            }
        }, getUser(), enable));
        // Web items have only a list handler, which refetches the component's single web item.
        addSingleList(list, eventId, WebItem.class,
                RealTimeManager.addItemChangeListenersCompletable(eventReference.child("web_item"),
                WebItem.class, null, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((RealTime) o);
            }

            public Completable onGet(RealTime time) {
                return EventInteractorImpl.this.getWebItem(time.getEventId(), time.getComponentId()).ignoreElement();
            }
        }, getUser(), enable));
        addSingleList(list, eventId, LiveStream.class,
                RealTimeManager.addItemChangeListenersCompletable(eventReference.child("live_stream"),
                LiveStream.class, null, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((RealTime) o);
            }

            public Completable onGet(RealTime time) {
                // A stream the backend no longer has leaves the store, and its open detail with it.
                return EventInteractorImpl.this.getLiveStream(time.getEventId(), time.getComponentId()).ignoreElement()
                        .onErrorResumeNext(t -> t instanceof retrofit2.HttpException && ((retrofit2.HttpException) t).code() == 404
                                ? removeLiveStreams(time.getComponentId()) : Completable.error(t));
            }
        }, getUser(), enable));
        // Maps follow the same list and single split as regions.
        addSingleList(list, eventId, Map.class,
                RealTimeManager.addItemChangeListenersCompletable(eventReference.child("map"),
                Map.class, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((RealTime) o);
            }

            public Completable onGet(RealTime time) {
                return EventInteractorImpl.this.getMaps(time.getEventId(), time.getComponentId()).ignoreElement();
            }
        }, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((RealTime) o);
            }

            public Completable onGet(RealTime time) {
                return EventInteractorImpl.this.getMap(time.getEventId(), time.getComponentId(), time.getId()).ignoreElement();
            }
        }, getUser(), enable));
        return list;
    }

    private CompletableSource addEventChangeListeners(long eventId, boolean allowImpatientReferenceLoading
            , DatabaseReference databaseReferenceEvent) throws Exception {
        // Single.merge subscribes to every registration together and fails as soon as one of them
        // fails. lastOrError then waits for all of them; a run that emitted nothing would raise
        // NoSuchElementException.
        return Single.merge(initChangeListenerList(eventId, allowImpatientReferenceLoading))
                .lastOrError()
                .ignoreElement();
    }

    private CompletableSource onEventDependentListenersError(Throwable t) throws Exception {
        Logger.e(TAG, "addEventDependentChangeListenersAsync apply: ", t);

        // NoSuchElementException can only come from lastOrError on an empty merge, which means no
        // listener was started; that is treated as success.
        if (t instanceof NoSuchElementException) {
            return Completable.complete();
        } else {
            return Completable.error(t);
        }
    }

    private void touchEventDependentReference(long eventId, SingleEmitter<DatabaseReference> emitter) throws Exception {
        // Emits root/event_dependent/<eventId> for the next step.
        emitter.onSuccess(getDatabaseReferenceEventDependent().child(String.valueOf(eventId)));
    }

    private SingleSource<DatabaseReference> startComponentListeners(boolean allowImpatientReferenceLoading, long eventId, DatabaseReference databaseReference) throws Exception {
        // true sets the read markers and continues at once. false waits 2 seconds on the
        // computation scheduler and skips setReadAtFirst, so existing markers are kept.
        return allowImpatientReferenceLoading ? Single.create(emitter -> emitReferenceNow(eventId, databaseReference, emitter)) : Completable.timer(2L, TimeUnit.SECONDS, Schedulers.computation()).andThen(Single.just(databaseReference));
    }

    /**
     * Same split as onEventDependentListenersError: only NoSuchElementException avoids
     * Completable.error.
     */
    private CompletableSource onGlobalChangeListenersError(Throwable t) throws Exception {
        Logger.e(TAG, "addGlobalChangeListeners apply: ", t);

        if (t instanceof NoSuchElementException) {
            return Completable.complete();
        } else {
            return Completable.error(t);
        }
    }

    /**
     * Delegates to willContinue, which claims the (event, class) pair if it is free.
     */
    private Boolean shouldWatch(long eventId, Class inputClass) throws Exception {
        return willContinue(eventId, inputClass);
    }

    private SingleSource watchIfNeeded(Completable completable, long eventId, Class inputClass, Boolean willContinue) throws Exception {
        // On a registration error the pair is released again, so a later subscribeToEvent can
        // retry, and the error still fails the merge.
        if (willContinue) {
            return completable
                    .onErrorResumeNext(throwable -> this.completableErrorFallback(eventId, inputClass, throwable))
                    .toSingleDefault(true);
        } else {
            // A pair that is already claimed resolves to true without registering a second
            // listener.
            Logger.d(TAG, "addSingleList: change listener ALREADY ADDED to eventId: " + eventId + " inputClass: " + inputClass);
            return Single.just(true);
        }
    }

    private SingleSource<String> parseAppVersion(VersionCheckResponse data) throws Exception {
        // An empty string is the result for no update. Only a newer server version, when
        // is_developing is false, yields the store link.
        String playStoreUrl = "";

        Version version = data.getVersion();
        if (version != null) {
            String serverVersion = version.getCurrentAndroidVersion();
            String appVersion = AppInfoHelper.getVersionName();

            Logger.log(TAG, "checkAppVersion: serverVersion: " + serverVersion + " appVersion: " + appVersion);

            // A store link is returned only when the server version is newer than the app's
            if (!ResourceHelper.getBoolean(R.bool.is_developing)
                    && TextUtilsFrame.isNotEmpty(serverVersion)
                    && TextUtilsFrame.isNotEmpty(appVersion)
                    && TextUtilsFrame.compareVersions(serverVersion, appVersion) == 1) {
                playStoreUrl = version.getPlayStoreUrl();
            }
        }

        // The returned value may still be empty when the Version object carries no store URL.
        return Single.just(playStoreUrl);
    }

    private SingleSource<String> recoverAppVersionError(Throwable throwable) throws Exception {
        Logger.e(TAG, "checkAppVersion: apply: ", throwable);

        // Offline and server errors resolve to "" as if no update existed; any other error reaches
        // the caller.
        return OfflineErrorManager.isOfflineError(throwable) || InternalServerErrorManager.checkIfServerError(throwable) ?
                Single.just("")
                :
                Single.error(throwable);
    }

    private void updateBadgeCounts(boolean[] successList, int[] index, Boolean value) throws Exception {
        synchronized (EventInteractorImpl.this) {
            // Results are stored in arrival order, not by source index. With four badge checks,
            // the first one to finish fills slot 0.
            successList[index[0]] = value;
            index[0]++;
        }
    }

    private SingleSource<Pair<Boolean, Event>> finishBadgeUpdate(boolean[] successList, long eventId, Boolean lastResult) throws Exception {
        // Any single true result is enough to fetch the event again.
        boolean fetchNew = false;
        for (boolean success : successList) {
            if (success) {
                fetchNew = true;
                break;
            }
        }

        Logger.log(TAG, "checkBadgeUpdate: fetchNew: " + fetchNew);
        // With no change, (false, null) is returned. Otherwise the event detail and overview are
        // reloaded and (true, event) comes back through handleEventForBadge.
        return !fetchNew ?
                Single.just(new Pair<>(false, null))
                :
                this.getEventDetail(eventId)
                        .flatMap(this::handleEventForBadge);
    }

    private SingleSource afterHardRefreshCheck(long eventId, OnAsyncSetter progressSetter, Boolean hasHardRefresh) throws Exception {
        // The user-specific check only runs when the global hard refresh did not refresh anything;
        // at most one reload happens per call.
        if (!hasHardRefresh) {
            User user = getUser();
            if (user != null) {
                String userId = String.valueOf(user.getId());
                // The second reference is root/user_dependent/<userId>, to which checkHardRefresh
                // adds event_dependent/<eventId>/hard_refresh.
                return checkHardRefresh(eventId, getDatabaseReferenceUserDependent().child(userId), progressSetter);
            }
        }

        return Single.just(hasHardRefresh);
    }

    private SingleSource<DataSnapshot> getHardRefreshSnapshot(DatabaseReference databaseReference, Long lastHardRefreshTime) throws Exception {
        // Wraps a one-time Firebase read of the entries newer than the stored marker.
        return Single.create(emitter -> emitHardRefreshReference(databaseReference, lastHardRefreshTime, emitter));
    }

    private SingleSource handleHardRefreshSnapshot(long eventId, OnAsyncSetter progressSetter, DatabaseReference databaseReference, long lastHardRefreshTime, DataSnapshot dataSnapshot) throws Exception {
        // The long parameter receives the user id from checkHardRefresh and is only forwarded.
        // Entries come ordered by last_updated_at, so the loop keeps the newest one.
        if (dataSnapshot.getChildrenCount() > 0) {
            DataSnapshot lastChild = null;
            for (DataSnapshot child : dataSnapshot.getChildren()) {
                lastChild = child;
            }
            // Any number of newer entries leads to a single hard refresh, and the marker moves to
            // the newest entry's last_updated_at.
            return RealTimeManager.getObject(lastChild, RealTime.class)
                    .flatMap(realTime -> handleHardRefreshTime(eventId, progressSetter, databaseReference, lastHardRefreshTime, realTime));
        } else {
            return Single.just(false);
        }
    }

    private void removeDeprecatedEvents(SingleEmitter<List<Completable>> emitter) throws Exception {
        List<Completable> completableList = new ArrayList<>();
        // The Realm is closed when the try block ends. The removal Completables only capture event
        // ids and open their own Realms when they run.
        try (Realm realm = Realm.getDefaultInstance()) {
            RealmResults<Event> realmList = realm.where(Event.class).findAll();
            if (ListUtils.isNotEmptyCollection(realmList)) {
                RealmMyEvents realmObj = RealmInteractorImpl.getLastObject(realm, RealmMyEvents.class);
                if (realmObj != null) {
                    List<Event> myEvents = realmObj.getEvents();
                    // With a non-empty user event list, only events outside it are removed. Stored
                    // events {1, 2, 3} and my events {2} remove 1 and 3.
                    if (ListUtils.isNotEmptyCollection(myEvents)) {
                        for (Event event : realmList) {
                            if (!myEvents.contains(event)) {
                                completableList.add(this.removeEventCompletely(event.getId()));
                            }
                        }
                        // return skips the fallback loop below, which would otherwise also queue
                        // the kept events.
                        emitter.onSuccess(completableList);
                        return;
                    }
                }

                // With no RealmMyEvents object or an empty list, every stored event is queued for
                // removal.
                for (Event event : realmList) {
                    completableList.add(this.removeEventCompletely(event.getId()));
                }
            }
        }
        // Emits an empty list when nothing is stored; deleteDeprecatedEvents then completes at
        // once.
        emitter.onSuccess(completableList);
    }

    private SingleSource<DataSnapshot> fetchBadgeSnapshot(DatabaseReference databaseReference, Long lastBadgeUpdateTime) throws Exception {
        // Same Firebase range read as the hard refresh check, starting after the stored badge
        // marker.
        return Single.create(emitter -> emitBadgeReference(databaseReference, lastBadgeUpdateTime, emitter));
    }

    private SingleSource handleBadgeSnapshot(Class inputClass, OnAsyncGetter getter, DatabaseReference databaseReference, String userId, User user, DataSnapshot dataSnapshot) throws Exception {
        if (dataSnapshot.getChildrenCount() > 0) {
            // Each child becomes its own Single that parses the entry and runs the badge action.
            // The Singles are merged, so changes are handled concurrently.
            List<Single<Boolean>> singleList = new ArrayList<>();
            for (DataSnapshot child : dataSnapshot.getChildren()) {
                singleList.add(RealTimeManager.getObject(child, inputClass)
                        .flatMap(realTime -> this.updateBadgeForTime(getter, databaseReference, userId, user, (RealTime) realTime)));
            }
            // The result is true whenever there was at least one child, whatever each action
            // returned; updateBadgeForTime has already turned tolerated errors into values.
            return Single.merge(singleList)
                    .lastOrError()
                    .map(b -> true);
        } else {
            return Single.just(false);
        }
    }

    private SingleSource onHardRefreshError(Throwable t) throws Exception {
        Logger.log(TAG, "doHardRefresh apply() called with: throwable = [" + t + "]");

        // Acceptable realtime errors count as refreshed, bad arguments and OnPurposeException as
        // not refreshed; anything else fails the check.
        if (RealTimeManager.isAcceptableError(t)) {
            return Single.just(true);
        } else if (t instanceof IllegalArgumentException || t instanceof OnPurposeException) {
            return Single.just(false);
        } else {
            return Single.error(t);
        }
    }

    private SingleSource handleFetchedItems(long eventId, List<ItemJsonApi> items) throws Exception {
        return this.handleItemListResponse(items, eventId);
    }

    private SingleSource handleFetchedSessions(long eventId, long lastSessionUpdateDtm, List sessions) throws Exception {
        // A positive last-update time means a difference load, so handleSessionListResponse flags
        // each session as updated.
        return this.handleSessionListResponse(sessions, eventId, lastSessionUpdateDtm > 0);
    }

    private SingleSource toAnnouncementNodes(List nodeList) throws Exception {
        Logger.log(TAG, "getAnnouncementListGraphQl: nodeList: " + nodeList);
        return Single.just(nodeList);
    }

    private SingleSource requestAttendeeList(long eventId, String extraEndpoint, String fields, boolean shouldFetchAllBadges, List<Badge> badgeList, int sort, EventService eventService) throws Exception {
        // The event's badges are read and copied out of Realm first, because the filter depends on
        // which badges exist.
        return RealmInteractorImpl.getRealmInstance()
                .flatMap(realm -> this.loadBadgesFor(eventId, realm))
                .flatMap(realmBadgeList -> {
                    // A non-empty extraEndpoint is a page suffix: the request then carries no
                    // field set, badge, track or sort parameters.
                    String url = String.format("v4/events/%1$s/attendees", eventId) + (TextUtilsFrame.isNotEmpty(extraEndpoint) ? extraEndpoint : "");
                    String selectedBadgeIds = null;
                    String fieldSet = null;
                    Boolean selectedTrack = null;
                    String sortParam = null;
                    // On the first page, an empty fields value is sent as null so the parameter is
                    // left off.
                    if (!TextUtilsFrame.isNotEmpty(extraEndpoint)) {
                        fieldSet = !TextUtilsFrame.isNotEmpty(fields) ? null : fields;

                        // Asking for all badges sets the track flag and sends no badge list.
                        if (shouldFetchAllBadges) {
                            selectedTrack = true;
                        } else if (ListUtils.isNotEmptyCollection(badgeList)) {
                            // Check whether every stored badge is already in the selected badge list
                            boolean hasAllTracks = true;
                            for (Badge badge : (List<Badge>) realmBadgeList) {
                                boolean selectedHasNoTrack = false;
                                if (badge.isNoTrack()) {
                                    for (Badge selected : badgeList) {
                                        if (selected.isNoTrack()) {
                                            selectedHasNoTrack = true;
                                            break;
                                        }
                                    }
                                }
                                if (!selectedHasNoTrack && !badgeList.contains(badge)) {
                                    hasAllTracks = false;
                                    break;
                                }
                            }

                            // The badge list is only sent when the selection does not cover every
                            // stored badge. A stored no-track badge counts as covered when any
                            // selected badge is no-track.
                            if (!hasAllTracks) {
                                StringJoinerFrame stringJoiner = new StringJoinerFrame(",");
                                // Sorts the caller's list in place by id. Stored {3, 5, no-track
                                // 9} with selected {5, no-track 9} leaves 3 uncovered, so the list
                                // is sent as "5,-1".
                                Collections.sort(badgeList, (b1, b2) ->
                                        Long.compare(b1.getId(), b2.getId()));
                                for (Badge badge : badgeList) {
                                    // A no-track badge is sent as -1 instead of its own id.
                                    stringJoiner.add(String.valueOf(badge.isNoTrack() ? -1L : badge.getId()));
                                }
                                selectedBadgeIds = stringJoiner.toString();
                                if (!TextUtilsFrame.isNotEmpty(selectedBadgeIds)) {
                                    selectedBadgeIds = null;
                                }
                            }
                        }

                        // Only types 1, 3 and 4 produce a sort parameter; every other value,
                        // including 2 and -1, leaves it null.
                        switch (sort) {
                            case 1:
                                sortParam = "first_name";
                                break;
                            case 3:
                                sortParam = "title";
                                break;
                            case 4:
                                sortParam = "company";
                        }
                    }
                    return eventService.getAttendeeListJsonApi(url, fieldSet, selectedBadgeIds, sortParam, selectedTrack)
                            .singleOrError();
                });
    }

    private SingleSource toAttendeePage(boolean isNew, long eventId, CarbonArrayDocument page) throws Exception {
        // Attendees are merged with their local copies and inserted into holder type 1 for the
        // given id. When isNew is true that holder is emptied first, so a first page replaces
        // older results.
        return Single.just(Attendee.fromJsonApi(page))
                .flatMap(originalList -> Single.just(
                        AttendeeHelper.updateAttendeeListFromRealm(originalList)))
                .flatMap(updatedList -> this.filterAttendeeList(isNew, eventId, updatedList))
                .flatMap(attendeeList -> this.attachAttendeeEvent(eventId, (List) attendeeList))
                .flatMap(attendeeList -> Single.just(new PaginationHolder<>(
                        (List) attendeeList,
                        page.getMetaJsonApi(),
                        page.getLinkJsonApi())
                ));
    }

    private void emitComponentAnnouncements(Realm realm, long componentId, SingleEmitter<RealmResults<Announcement>> emitter) throws Exception {
        // The query is built on the caller's Realm and returned live, newest first. A separate
        // default Realm is used only to read the component's event time zone.
        RealmQuery<Announcement> query = getComponentItemsQuery(Announcement.class, realm, componentId)
                .sort("postTime", Sort.DESCENDING);
        try (Realm rlm = Realm.getDefaultInstance()) {
            Component component = RealmInteractorImpl.getAndCopyFromRealmById(rlm, Component.class, componentId);
            if (component != null) {
                Event event = component.getEvent(rlm);
                if (event != null) {
                    EventLocation location = event.getEventLocation();
                    if (location != null) {
                        String eventTimezone = location.getTimezone();
                        if (TextUtilsFrame.isNotEmpty(eventTimezone)) {
                            // Announcements posted at or after the start of the current day in the
                            // event's time zone are left out. Without a component, event, location
                            // or time zone, no time filter applies.
                            query = query.lessThan("postTime", DateHelper.getSecondsAtStartOfDay(eventTimezone));
                        }
                    }
                }
            }
        }
        emitter.onSuccess(query.findAll());
    }

    private void emitComponentAttendees(Realm realm, long componentId, SingleEmitter<RealmResults<Attendee>> emitter) throws Exception {
        // Banned attendees are never listed.
        emitter.onSuccess(getComponentItemsQuery(Attendee.class, realm, componentId)
                .equalTo("isBanned", Boolean.FALSE)
                .findAll());
    }

    private void emitComponentItems(Realm realm, long componentId, SingleEmitter<RealmResults<Item>> emitter) throws Exception {
        emitter.onSuccess(getComponentItemsQuery(Item.class, realm, componentId)
                .sort("orderValue", Sort.ASCENDING)
                .findAll());
    }

    private void emitComponentLiveStreamList(Realm realm, long componentId, SingleEmitter<RealmResults<LiveStream>> emitter) throws Exception {
        emitter.onSuccess(getComponentItemsQuery(LiveStream.class, realm, componentId)
                .findAll());
    }

    private void emitComponentMaps(Realm realm, long componentId, SingleEmitter<List<Map>> emitter) throws Exception {
        emitter.onSuccess(getComponentItemsQuery(Map.class, realm, componentId)
                .sort("orderValue", Sort.ASCENDING)
                .findAll());
    }

    private void emitComponentPosts(Realm realm, long componentId, int postLimit, long initCreatedAt, SingleEmitter<RealmResults<Post>> emitter) throws Exception {
        // Only posts that are not being reported, newest first.
        RealmQuery<Post> postQuery = getComponentItemsQuery(Post.class, realm, componentId)
                .equalTo("isReporting", Boolean.FALSE)
                .sort("createdAt", Sort.DESCENDING);
        // A postLimit of 0 or less means no limit.
        if (postLimit > 0) {
            postQuery = postQuery.limit(postLimit);
        }
        // A positive initCreatedAt keeps only posts created before it. For example, 5000 returns
        // posts with createdAt below 5000.
        if (initCreatedAt > 0) {
            postQuery = postQuery.lessThan("createdAt", initCreatedAt);
        }
        emitter.onSuccess(postQuery.findAll());
    }

    private void emitComponentRegions(Realm realm, long componentId, SingleEmitter<RealmResults<Region>> emitter) throws Exception {
        emitter.onSuccess(getComponentItemsQuery(Region.class, realm, componentId)
                .findAll());
    }

    private void emitComponentSessions(Realm realm, long componentId, SingleEmitter emitter) throws Exception {
        // Sorted by start time from getSessionsQuery, then limited to the component.
        emitter.onSuccess(getSessionsQuery(realm)
                .equalTo("componentId", componentId)
                .findAll());
    }

    private void emitComponentSocialAccountList(Realm realm, long componentId, SingleEmitter<RealmResults<SocialAccount>> emitter) throws Exception {
        emitter.onSuccess(getComponentItemsQuery(SocialAccount.class, realm, componentId)
                .sort("id", Sort.ASCENDING)
                .findAll());
    }

    private void emitComponentTracks(Realm realm, long componentId, SingleEmitter<RealmResults<Track>> emitter) throws Exception {
        emitter.onSuccess(getComponentItemsQuery(Track.class, realm, componentId)
                .findAll());
    }

    private void emitComponentWebItems(Realm realm, long componentId, SingleEmitter<RealmResults<WebItem>> emitter) throws Exception {
        emitter.onSuccess(getComponentItemsQuery(WebItem.class, realm, componentId)
                .findAll());
    }

    private void emitComponents(Realm realm, long eventId, SingleEmitter<RealmResults<Component>> emitter) throws Exception {
        emitter.onSuccess(getComponentsQuery(realm, eventId)
                .findAll());
    }

    private void emitEventAnnouncements(Realm realm, long eventId, boolean forceRefresh, SingleEmitter<RealmResults<Component>> emitter) throws Exception {
        // The boolean is used as the settings.isHidden value, so false selects visible
        // announcement components (type 4) only.
        emitter.onSuccess(getComponentsQuery(realm, eventId, forceRefresh)
                .equalTo("typeId", 4)
                .findAll());
    }

    private SingleSource prepareEventAnnouncements(Realm realm, long eventId, RealmResults<Component> components) throws Exception {
        // The time zone comes from the event here, not from a component, and the query is limited
        // to the found components through filterByComponentId.
        RealmQuery<Announcement> query = realm.where(Announcement.class)
                .sort("postTime", Sort.DESCENDING);
        try (Realm rlm = Realm.getDefaultInstance()) {
            Event event = RealmInteractorImpl.getAndCopyFromRealmById(rlm, Event.class, eventId);
            if (event != null) {
                EventLocation location = event.getEventLocation();
                if (location != null) {
                    String eventTimezone = location.getTimezone();
                    if (TextUtilsFrame.isNotEmpty(eventTimezone)) {
                        query = query.lessThan("postTime", DateHelper.getSecondsAtStartOfDay(eventTimezone));
                    }
                }
            }
        }
        // No matching components gives componentId == -1, so no announcements are returned.
        return Single.just(filterByComponentId(components, query).findAll());
    }

    private RealmResults createEventAttendeesQuery(Realm realm, long eventId, boolean forceRefresh) throws Exception {
        // Runs inside fromCallable on the subscribing thread and returns managed components from
        // the caller's Realm.
        return getComponentsQuery(realm, eventId, forceRefresh)
                .equalTo("typeId", ComponentType.ATTENDEES).findAll();
    }

    private SingleSource prepareEventAttendeesQuery(Realm realm, RealmResults<Component> components) throws Exception {
        // Returns the query rather than results so callers can add sorting or filters; banned
        // attendees are already removed.
        return Single.just(filterByComponentId(components, realm.where(Attendee.class))
                .equalTo("isBanned", Boolean.FALSE));
    }

    private SingleSource<Event> onEventDetailLoaded(Event event) throws Exception {
        // The community flag is recomputed after every event detail read, online or from cache.
        return checkHasCommunity().andThen(Single.just(event));
    }

    private void emitEventItems(Realm realm, long eventId, boolean forceRefresh, int itemTypeId, SingleEmitter<RealmResults<Component>> emitter) throws Exception {
        emitter.onSuccess(getComponentsQuery(realm, eventId, forceRefresh)
                .equalTo("typeId", itemTypeId)
                .findAll());
    }

    private SingleSource prepareEventItems(Realm realm, RealmResults<Component> components) throws Exception {
        // Items of every matching component are merged into one list ordered by orderValue.
        return Single.just(filterByComponentId(components, realm.where(Item.class)
                .sort("orderValue", Sort.ASCENDING))
                .findAll());
    }

    private void emitEventSessions(Realm realm, long eventId, boolean forceRefresh, SingleEmitter<RealmResults<Component>> emitter) throws Exception {
        emitter.onSuccess(getComponentsQuery(realm, eventId, forceRefresh)
                .equalTo("typeId", 2)
                .findAll());
    }

    private SingleSource prepareEventSessions(Realm realm, RealmResults<Component> components) throws Exception {
        return Single.just(filterByComponentId(components,
                getSessionsQuery(realm))
                .findAll());
    }

    private SingleSource<List<Event>> onEventListUpdated(List<Event> events) throws Exception {
        RealmList<Event> eventRealmList = new RealmList<>();
        eventRealmList.addAll(events);

        // Order matters: stale events are removed against the old RealmMyEvents before the new
        // list is saved, then the community flag is recomputed from the saved rows.
        return deleteDeprecatedEvents()
                .andThen(realmInteractor.loadAllEventList(eventRealmList))
                .andThen(checkHasCommunity())
                .andThen(Single.just(events));
    }

    private SingleSource<List<Event>> onFeaturedEventsLoaded(List<Event> list) throws Exception {
        Logger.d(TAG, "flatMap events to realm called");
        RealmList realmList = new RealmList();
        realmList.addAll(list);
        // Stores the list as a new RealmFeaturedEvents snapshot, then passes the same list on.
        return realmInteractor.loadFeaturedEvents(new RealmFeaturedEvents(realmList)).andThen(Single.just(list));
    }

    private SingleSource<List<Event>> onFeaturedEventsError(Throwable throwable) throws Exception {
        Logger.d(TAG, "apply() called with: throwable = [" + throwable + "]");
        // Offline and IllegalStateException fall back to the last stored featured snapshot. An
        // empty or missing snapshot rethrows the original error.
        if (OfflineErrorManager.isOfflineError(throwable) || throwable instanceof IllegalStateException) {
            try (Realm realm = Realm.getDefaultInstance()) {
                RealmFeaturedEvents featuredEvents = RealmInteractorImpl.getLastObject(
                        realm, RealmFeaturedEvents.class);
                if (featuredEvents != null) {
                    List<Event> events = featuredEvents.getEvents();
                    if (events != null) {
                        // Copied out of Realm so the list stays usable after the try block closes
                        // the instance.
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

    private void emitHolderAttendeesCopy(Realm realm, int type, long eventId, long componentId,
                                          SingleEmitter emitter) throws Exception {
        // Emits a new ArrayList with the holder's attendees. With no holder, an empty list is
        // emitted.
        AttendeeHolder holder = attendeeHolderInteractor.getAttendeeHolder(
                realm, type, eventId, componentId);
        if (holder != null) {
            emitter.onSuccess(new ArrayList(holder.getAttendeeList()));
        }
        emitter.onSuccess(new ArrayList());
    }

    private SingleSource<List<Item>> fetchItemsSince(long eventId, long componentId,
                                                 Long lastUpdatedAt) throws Exception {
        return fetchAndPrepareItems(eventId, componentId, lastUpdatedAt);
    }

    private SingleSource<List<Item>> onItemsDifferenceError(Throwable throwable) throws Exception {
        Logger.e(TAG, "getItemsDifference: ", throwable);
        return Single.just(new ArrayList());
    }

    private SingleSource onMyAttendeeError(long eventId,
                                           Throwable throwable) throws Exception {
        Logger.e(TAG, "getMyAttendee: ", throwable);
        // Any error falls back to the locally stored attendee for the event. Only when none exists
        // does the error reach the caller.
        Attendee attendee = AttendeeHelper.getMyEventAttendee(eventId);
        if (attendee != null) {
            return Single.just(attendee);
        }
        return Single.error(throwable);
    }

    private SingleSource<List<Event>> onMyEventsLoaded(List<Event> list) throws Exception {
        Logger.d(TAG, "flatMap events to realm called");
        RealmList realmList = new RealmList();
        realmList.addAll(list);
        return realmInteractor.loadMyEvents(new RealmMyEvents(realmList)).andThen(Single.just(list));
    }

    private SingleSource<List<Event>> onMyEventsError(Throwable throwable) throws Exception {
        Logger.d(TAG, "apply() called with: throwable = [" + throwable + "]");
        // A non-empty stored list of user events is returned as a copy, so an offline start still
        // shows the user's events.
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
        // With nothing cached, an empty RealmMyEvents is saved before the error propagates. On a
        // later list update removeDeprecatedEvents then sees no user events and queues every
        // stored event.
        RealmMyEvents myEvents = new RealmMyEvents(new RealmList<Event>());
        return realmInteractor.loadMyEvents(myEvents).andThen(Single.error(throwable));
    }

    private SingleSource<List<Session>> sessionsDifferenceSource(long eventId, long componentId,
                                                    Long lastUpdatedAt) throws Exception {
        return fetchAndPrepareSessions(eventId, componentId, lastUpdatedAt);
    }

    private SingleSource<List<Session>> sessionsDifferenceError(Throwable throwable) throws Exception {
        Logger.e(TAG, "getSessionsDifference: ", throwable);
        return Single.just(new ArrayList());
    }

    private CompletableSource saveUserSpecificWallPosts(long eventId,
                                                    CarbonObjectDocument wallUserSpecificResponse)
            throws Exception {
        // Each of the three id kinds goes to its own per-event holder, which is created when
        // missing and only written when the response has ids of that kind.
        return RealmInteractorImpl.continueWithRealm(new OnAsyncSetter<Realm>() {
            @Override
            public void onObjectResult(Realm realm) {
                synchronized (this) {
                    WallUserSpecificJsonApi userSpecific = (WallUserSpecificJsonApi)
                            wallUserSpecificResponse.get();
                    if (userSpecific != null) {
                        // handle reported post ids
                        List reportedPostIdList = Arrays.asList(
                                userSpecific.getReportedPostIds());
                        if (ListUtils.areNotEmpty(reportedPostIdList)) {
                            ReportedPostIds postIds = WallHelper
                                    .getInteractedPostHolder(realm, ReportedPostIds.class, eventId);
                            if (postIds == null) {
                                postIds = new ReportedPostIds(eventId);
                            }
                            // Ids are added to the existing holder rather than replacing it.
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

    private CompletableSource onUserSpecificWallError(Throwable throwable) throws Exception {
        Logger.e(TAG, "getUserSpecificForWall: ", throwable);
        return Completable.complete();
    }

    private CompletableSource onUserSpecificItemExchangeError(Throwable throwable) throws Exception {
        Logger.e(TAG, "getUserSpecificItemExchangeList: ", throwable);
        return Completable.complete();
    }

    private CompletableSource exchangeListError(Throwable throwable) throws Exception {
        Logger.e(TAG, "getUserSpecificSessionExchangeList: ", throwable);
        return Completable.complete();
    }

    private SingleSource<List<QuestionJsonApi>> waitingQaListRequest(String path) throws Exception {
        // MoshiHelper fetches every page of waiting questions through the per-page getter and
        // returns them as one list.
        return MoshiHelper.getInstance().getResourceListRecursion(path,
                new OnAsyncGetter<Single<CarbonArrayDocument<QuestionJsonApi>>, String>() {
                    @Override
                    public Single<CarbonArrayDocument<QuestionJsonApi>> onGet(String url) {
                        return eventServiceSingle.flatMap(service -> service.getQaListJsonApi(url).singleOrError());
                    }
                });
    }

    private SingleSource fetchAllEventPages(String path) throws Exception {
        return MoshiHelper.getInstance().getResourceListRecursion(path,
                new OnAsyncGetter<Single<CarbonArrayDocument<MidiEventJsonApi>>, String>() {
                    @Override
                    public Single<CarbonArrayDocument<MidiEventJsonApi>> onGet(String url) {
                        return getEventListJsonApiPage(url);
                    }
                });
    }

    private SingleSource fetchAllItemPages(long eventId, long componentId,
                                            String path) throws Exception {
        return MoshiHelper.getInstance().getResourceListRecursion(path,
                new OnAsyncGetter<Single<CarbonArrayDocument<ItemJsonApi>>, String>() {
                    @Override
                    public Single<CarbonArrayDocument<ItemJsonApi>> onGet(String url) {
                        // Each page passes through handleResponseForDifference with the "item" key
                        // before it is collected.
                        return getItemListJsonApiPage(url).flatMap(objectDocument -> EventHelper.handleResponseForDifference(
                                objectDocument, "item", eventId,
                                componentId));
                    }
                }, true);
    }

    private SingleSource getWholeMyEventListFromUrl(String path) throws Exception {
        return MoshiHelper.getInstance().getResourceListRecursion(path,
                new OnAsyncGetter<Single<CarbonArrayDocument<MidiEventJsonApi>>, String>() {
                    @Override
                    public Single<CarbonArrayDocument<MidiEventJsonApi>> onGet(String url) {
                        return getMyEventListJsonApiPage(url);
                    }
                });
    }

    private SingleSource getWholeSessionListFromUrl(long eventId, long componentId,
                                               String path) throws Exception {
        return MoshiHelper.getInstance().getResourceListRecursion(path,
                new OnAsyncGetter<Single<CarbonArrayDocument<SessionJsonApi>>, String>() {
                    @Override
                    public Single<CarbonArrayDocument<SessionJsonApi>> onGet(String url) {
                        return getSessionListJsonApiPage(url).flatMap(objectDocument ->
                                EventHelper.handleResponseForDifference(
                                        objectDocument, "session",
                                        eventId, componentId));
                    }
                }, true);
    }

    private CompletableSource applyBadgeIdsRealtime(int type,
                                                    BadgeIdsRealtime response)
            throws Exception {
        List<Long> badgeIdList = response.getBadgeIds();
        // An empty badge id list means no restriction, so nothing is removed.
        if (ListUtils.isEmptyCollection(badgeIdList)) {
            return Completable.complete();
        }
        // Without a local attendee for the user, no decision can be made and nothing is removed.
        Attendee attendee = AttendeeHelper.getMyEventAttendee(response.getEventId());
        if (attendee == null) {
            return Completable.complete();
        }
        List<Badge> myBadgeList = attendee.getBadges();
        // One shared badge is enough to keep the content. Badge ids [4, 7] against my badges [7]
        // keep it; against [2] they delete it.
        if (ListUtils.isNotEmptyCollection(myBadgeList)) {
            for (Badge badge : myBadgeList) {
                if (badgeIdList.contains(badge.getId())) {
                    return Completable.complete();
                }
            }
        }
        // Notification is turned off on the entry before the local delete.
        response.setNotifyUser(false);
        return RealmInteractorImpl.continueWithRealmTransaction(new OnAsyncSetter<Realm>() {
            @Override
            public void onObjectResult(Realm realm) {
                long eventComponentId = response.getId();
                RealmModel realmModel = null;
                // component type 2 is a session, 6 is an item
                if (2 == type) {
                    // deleteCascade also removes the objects linked from the session or item.
                    realmModel = SessionHelper.getSessionFromRealm(realm, eventComponentId);
                } else if (6 == type) {
                    realmModel = ListItemHelper.getItemFromRealm(realm, eventComponentId);
                }
                if (realmModel != null) {
                    RealmInteractorImpl.deleteCascade(realm, realmModel);
                }
            }
        });
    }

    private CompletableSource handleSessionRemindersInRealm(long id, Realm realm) throws Exception {
        return handleSessionReminders(realm, id);
    }

    private SingleSource<User> joinEventResponse(AttendeeResponse response) throws Exception {
        String retCode = response.getRetCode();
        // only these return codes mean a successful join
        if (!"2407".equals(retCode) && !"2408".equals(retCode) && !"2412".equals(retCode)) {
            // Every other code, including success codes, becomes an OnPurposeException with the
            // server's message.
            return Single.error(new OnPurposeException(retCode, response.getRetMessage()));
        }
        Attendee attendee = response.getAttendee();
        if (attendee != null) {
            User user = attendee.getUser();
            if (user != null) {
                // handle realm stuff
                RealmInteractorImpl.copyToRealmOrUpdateSync(attendee);
                // The stored attendee's user is returned so joinEventUser can save it as the
                // session user.
                return Single.just(user);
            }
        }
        // return current user as fallback
        return Single.just(sessionManager.getUser());
    }

    private SingleSource<User> joinEventAttendee(Event event, User user) throws Exception {
        // Only adds the event when a RealmMyEvents object already exists.
        addMyEvents(event);
        return Single.just(user);
    }

    private SingleSource<User> joinEventUser(User user) throws Exception {
        // The user is saved to the session first, then to Realm through onUserSetForJoin, and only
        // then returned.
        return sessionManager.setUserAsync(user).flatMapCompletable(v -> onUserSetForJoin(user, v)).andThen(Single.just(user));
    }

    private SingleSource<Event> loadEventWithComponents(OnAsyncSetter setter,
                                                 long eventId,
                                                 boolean allComponents,
                                                 List portions) throws Exception {
        // An empty component list fails the load before any progress is reported;
        // processEventComponents relies on this, since zipping no sources would fail.
        if (ListUtils.isEmptyCollection(portions)) {
            return Single.error(new NullPointerException("Component list is empty"));
        }
        // Progress step 2 of 100 marks the start of the event detail fetch.
        if (setter != null) {
            setter.onObjectResult(new EventProgress(100, 2));
        }
        // Detail, then component contents, then listeners, then reminders. Each step receives the
        // event from the step before.
        return getEventDetail(eventId)
                .flatMap(event -> processEventComponents(setter, allComponents, portions, event))
                .flatMap(event -> prepareEventDetails(event))
                .flatMap(event -> finalizeEventDetails(event));
    }

    private SingleSource loadBadgesFor(long eventId, Realm realm) throws Exception {
        // Copied out so the badge check in requestAttendeeList can run after the Realm is closed.
        return getEventBadges(realm, eventId)
                .flatMap(badgeList -> Single.just(RealmInteractorImpl.copyArrayListProperties(realm, badgeList)));
    }

    private SingleSource filterAttendeeList(boolean allComponents, long eventId,
                                                       List attendees) throws Exception {
        // holder type 1 is cleared first, so the page that follows replaces earlier contents.
        if (allComponents) {
            return attendeeHolderInteractor.removeHolderAttendeesAsync(
                    1, eventId).andThen(Single.just(attendees));
        }
        return Single.just(attendees);
    }

    private SingleSource attachAttendeeEvent(long eventId, List attendees) throws Exception {
        // Appends the page's attendees to holder type 1 for the given id.
        return attendeeHolderInteractor.insertHolderAttendeesAsync(
                1, eventId, attendees, false)
                .andThen(Single.just(attendees));
    }

    private CompletableSource completableErrorFallback(long eventId, Class inputClass,
                                                   Throwable throwable) throws Exception {
        Logger.e(TAG, "addSingleList eventId: " + eventId + " inputClass: " + inputClass +
                "apply: ", throwable);
        // Releases the (event, class) claim so that a later subscription can register the listener
        // again.
        removeEventId(eventId, inputClass);
        return Completable.error(throwable);
    }

    private CompletableSource recoverFromRemoveError(Throwable throwable) throws Exception {
        Logger.e(TAG, "removeEventCompletely removeComponentWithItsMembers apply: ",
                throwable);
        // Same NoSuchElementException tolerance as the listener errors; other removal errors fail
        // removeEventCompletely.
        if (throwable instanceof NoSuchElementException) {
            return Completable.complete();
        }
        return Completable.error(throwable);
    }

    private void reportRemovalProgress(int totalAmount, OnAsyncSetter setter,
                                  Integer index) throws Exception {
        Logger.d(TAG, "removeEventCompletely accept() called with: index = [" + index +
                "] total = [" + totalAmount + "]");
        // The value passed is the 1-based position of the finished component in the list, not a
        // count of finished ones.
        if (setter != null) {
            setter.onObjectResult(new EventProgress(totalAmount, index));
        }
    }

    private SingleSource<Pair<Boolean, Event>> handleEventForBadge(Event event) throws Exception {
        // The fetched overview is set on the event itself so the returned pair carries a complete
        // event.
        return getEventOverview(event).flatMap(overview -> {
            event.setDescription(overview);
            return Single.just(new Pair<>(true, event));
        });
    }

    private void emitBadgeReference(final DatabaseReference reference,
                                            final Long lastUpdatedAt,
                                            final SingleEmitter emitter) throws Exception {
        // Ordered by last_updated_at starting one past the stored marker, so an entry equal to the
        // marker is not read again.
        reference.child("set")
                .child("single_item")
                .orderByChild("last_updated_at")
                .startAt(lastUpdatedAt + 1.0d)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        DatabaseException databaseException = error.toException();
                        Logger.e(TAG, "doBadgeUpdate onCancelled: ",
                                databaseException);
                        // A disposed emitter means the caller no longer waits, so the callback
                        // does not signal.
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

    private SingleSource<Boolean> handleBadgeUpdateError(Throwable throwable) throws Exception {
        Logger.d(TAG, "executeBadgeUpdate apply() called with: throwable = [" +
                throwable + "]");
        // Same mapping as onHardRefreshError: tolerated realtime errors count as handled, and
        // argument or on-purpose errors count as not handled.
        if (RealTimeManager.isAcceptableError(throwable)) {
            return Single.just(true);
        } else if (throwable instanceof IllegalArgumentException ||
                throwable instanceof OnPurposeException) {
            return Single.just(false);
        }
        return Single.error(throwable);
    }

    private SingleSource updateBadgeForTime(OnAsyncGetter getter, DatabaseReference reference, String board, User user, RealTime time) throws Exception {
        // Posted once per entry before its action runs, so screens can show that badge work is in
        // progress.
        postBusEvent(new BadgeUpdateProgressEvent());
        // The getter's Completable is mapped to true, and recoverable errors become true or false
        // through handleBadgeUpdateError.
        return ((Completable) getter.onGet(time)).andThen(Single.just(Boolean.TRUE)).onErrorResumeNext(e -> handleBadgeUpdateError(e)).doOnSuccess(updated -> {
            // The marker only moves when the entry was handled. It is written under the badge
            // reference and board key, and each entry writes its own last_updated_at.
            if (updated && time != null) {
                long lastUpdatedAt = time.getLastUpdatedAt();
                RealTimeManager.setUserBoardToLocal(reference.child(board), lastUpdatedAt, user.getId());
            }
        });
    }

    private void emitHardRefreshReference(DatabaseReference reference, Long lastUpdated, SingleEmitter emitter) throws Exception {
        // Reads once, without a persistent listener; results start one past the last handled hard
        // refresh.
        reference.child("set").child("single_item").orderByChild("last_updated_at").startAt(lastUpdated.longValue() + 1.0).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                DatabaseException exception = error.toException();
                Logger.e(EventInteractorImpl.this.TAG, "checkHardRefresh onCancelled: ", exception);
                if (!emitter.isDisposed()) {
                    emitter.onError(exception);
                }
            }

            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Logger.d(EventInteractorImpl.this.TAG, "checkHardRefresh onDataChange() called with: dataSnapshot = [" + snapshot + "]");
                if (!emitter.isDisposed()) {
                    emitter.onSuccess(snapshot);
                }
            }
        });
    }

    private SingleSource handleHardRefreshTime(long eventId, OnAsyncSetter<EventProgress> setter, DatabaseReference reference, long userId, RealTime time) throws Exception {
        Logger.d(TAG, "checkHardRefresh: getObject: " + time);
        // The marker is written only after a successful hard refresh, so a failed one is retried
        // on the next check.
        return doHardRefresh(eventId, setter).flatMap(refreshed -> Single.create(emitter -> {
            if (refreshed) {
                long lastUpdatedAt = time.getLastUpdatedAt();
                RealTimeManager.setUserBoardToLocal(reference, lastUpdatedAt, userId);
            }
            emitter.onSuccess(refreshed);
        }));
    }

    private CompletableSource onUserSetForJoin(User user, User user1) throws Exception {
        // The parameter holding setUserAsync's result is not used; Realm stores the user passed to
        // joinEventUser.
        return realmInteractor.loadUser(user);
    }

    private SingleSource fallbackToComponent(Component component, Throwable e) throws Exception {
        // A failing component is logged and treated as loaded, so one component cannot fail the
        // whole event load.
        Logger.e(TAG, "apply: component id: " + component.getId(), e);
        return Single.just(component);
    }

    private SingleSource<Event> processEventComponents(OnAsyncSetter eventProgressOnAsyncSetter, boolean withMyEvents, List list, Event event) throws Exception {
        // Progress step 3 of 100 marks the start of component content fetching.
        if (eventProgressOnAsyncSetter != null) {
            eventProgressOnAsyncSetter.onObjectResult(new EventProgress(100, 3));
        }
        if (withMyEvents) {
            addMyEvents(event);
        }
        // Attendee components move to the front and the rest follow in id order, which sets the
        // order in which zip subscribes to the fetches.
        sortComponentListForFetchingOrder(list);
        List fetches = new ArrayList<>();
        int size = list.size();
        int i = 0;
        int index = 0;
        // totalWeight adds up each component's weight. Types [3, 2, 4] give weights 1, 2 and 1, a
        // total of 4.
        int totalWeight = 0;
        while (true) {
            int weight = 1;
            if (index >= size) {
                break;
            }
            Component component = (Component) list.get(index);
            int typeId = component.getTypeId();
            // Components of these types count double towards the progress.
            if (typeId == 2 || typeId == 6 || typeId == 8) {
                // Components of types 2, 6 and 8 report two units of progress when they finish.
                weight = 2;
            }
            totalWeight += weight;
            int finalWeight = weight;
            // Each fetch runs on the io scheduler and emits its weight, so the progress hook knows
            // how much to add.
            fetches.add(executeFetchingComponent(event, component).subscribeOn(Schedulers.io()).onErrorResumeNext(e -> fallbackToComponent(component, e)).map(component1 -> finalWeight));
            index++;
        }
        if (eventProgressOnAsyncSetter != null && ListUtils.isNotEmptyCollection(fetches)) {
            // A one-element array so the lambdas can change the remaining weight; access is
            // synchronized because fetches finish on different io threads.
            int[] progress = {totalWeight};
            int fetchCount = fetches.size();
            for (; i < fetchCount; i++) {
                int total = totalWeight;
                fetches.set(i, ((Single) fetches.get(i)).doOnSuccess(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        Logger.d(TAG, "accept() called with increment = [" + integer + "]");
                        synchronized (progress) {
                            progress[0] -= integer;
                            // With a total of 4, a finished session reports 2 of 4, and a finished
                            // attendee component after it reports 3 of 4.
                            eventProgressOnAsyncSetter.onObjectResult(new EventProgress(event, total, total - progress[0]));
                        }
                    }
                }));
            }
        }
        // zip waits for every fetch to finish; only completion matters, not the value it combines.
        return Single.zip(fetches, results -> results[0]).flatMap(o -> Single.create(emitter1 -> {
            // The event is handed on once the transaction has ended: what follows takes this
            // interactor's lock, which another thread may hold while it waits for a transaction.
            Event[] loaded = new Event[1];
            try (Realm defaultInstance = Realm.getDefaultInstance()) {
                defaultInstance.executeTransaction(realm -> {
                    Event realmObjectById = RealmInteractorImpl.getRealmObjectById(realm, Event.class, event.getId());
                    if (realmObjectById != null) {
                        realmObjectById.setSuccessfullyLoaded(true);
                        RealmMyEvents lastObject = RealmInteractorImpl.getLastObject(realm, RealmMyEvents.class);
                        if (lastObject != null) {
                            List<Event> events = lastObject.getEvents();
                            // The event is appended only when the stored list already has entries;
                            // an empty or missing list is left unchanged here.
                            if (ListUtils.isNotEmptyCollection(events) && !events.contains(realmObjectById)) {
                                events.add(realmObjectById);
                                RealmInteractorImpl.copyToRealmOrUpdateSync(lastObject);
                            }
                        }
                        // Copied out of Realm so the event stays usable after the transaction and
                        // the Realm instance close.
                        Event loadedEvent = RealmInteractorImpl.copyObjectProperties(realm, realmObjectById);
                        if (loadedEvent != null) {
                            loaded[0] = loadedEvent;
                            return;
                        }
                    }
                });
            }
            // Reaching here with no event means the stored event could not be found or copied, and
            // that becomes an error.
            if (loaded[0] != null) {
                emitter1.onSuccess(loaded[0]);
            } else {
                emitter1.onError(new NullPointerException("Event is null"));
            }
        }));
    }

    private void emitReferenceNow(long eventId, DatabaseReference reference, SingleEmitter emitter) throws Exception {
        // Marks every watched board as read up to now before listeners are added.
        setReadAtFirst(eventId);
        emitter.onSuccess(reference);
    }

    private SingleSource<Event> prepareEventDetails(Event event) throws Exception {
        // The true flag takes the immediate path, so markers are set and no 2-second wait applies
        // during a full load.
        return addEventDependentChangeListenersAsync(event.getId(), true).map(result -> event);
    }

    private CompletableSource handleRemindersForRealm(Realm realm) throws Exception {
        return handleSessionReminders(realm, null);
    }

    private SingleSource<Event> finalizeEventDetails(Event event1) throws Exception {
        // Waits 500 ms on the main thread; the Realm is then obtained and reminders are
        // rescheduled for every component before the event is returned.
        return Completable.timer(500L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).andThen(RealmInteractorImpl.getRealmInstance()).flatMapCompletable(realm -> handleRemindersForRealm(realm)).andThen(Single.just(event1));
    }

    private CompletableSource removeEventComponents(OnAsyncSetter setter, List list) throws Exception {
        // Every component is removed concurrently, and each removal emits its 1-based position
        // once done.
        if (ListUtils.isNotEmptyCollection(list)) {
            List<Single<Integer>> removals = new ArrayList<>();
            int i = 0;
            int size = list.size();
            while (i < size) {
                Component component = (Component) list.get(i);
                i++;
                // i is incremented before the value is captured, so the first component reports 1.
                removals.add(removeComponentWithItsMembers(component.getId()).onErrorResumeNext(e -> recoverFromRemoveError(e)).toSingleDefault(Integer.valueOf(i)));
            }
            if (ListUtils.isNotEmptyCollection(removals)) {
                int total = removals.size();
                // Progress follows completion order. With 3 components where the second finishes
                // first, the first report is EventProgress(3, 2).
                return Single.merge(removals).doOnNext(integer -> reportRemovalProgress(total, setter, integer)).lastOrError().ignoreElement();
            }
        }
        return Completable.complete();
    }

    private CompletableSource onRemoveComponentsError(Throwable e) throws Exception {
        Logger.e(TAG, "removeEventCompletely apply: ", e);
        // NoSuchElementException is tolerated as the empty case; other errors stop the chain
        // before the holder and event deletion that follow it.
        if (e instanceof NoSuchElementException) {
            return Completable.complete();
        }
        return Completable.error(e);
    }

    private void emitReview(boolean positive, long eventId, String feedback, String triggerType, long submitTime, SingleEmitter emitter) throws Exception {
        Review review = new Review(positive);
        // -1 means no event, so the review is sent without an event id.
        if (eventId != -1L) {
            review.setEventId(eventId);
        }
        // getUser() is not null-checked here, so a user must be signed in.
        review.setUserId(getUser().getId());
        review.setFeedback(feedback);
        review.setTriggerType(triggerType);
        review.setSubmitTime(submitTime);
        emitter.onSuccess(review);
    }

    private SingleSource<BaseResponse> postReview(Review review) throws Exception {
        // The app id from CarbonAppInfoHelper goes with every review.
        return eventServiceSingle.flatMap(service -> service.sendAppReview(new ReviewRequest(review), CarbonAppInfoHelper.getAppId()).singleOrError());
    }

    private CompletableSource onReviewSent(long eventId, boolean positive, String triggerType, BaseResponse response) throws Exception {
        // Telemetry is recorded only after the server accepted the review.
        telemetry.trackAppRate(eventId, positive, triggerType);
        return Completable.complete();
    }

    private SingleSource onStreamWatcherError(Throwable e) throws Exception {
        Logger.e(TAG, "sendStreamWatcher: ", e);
        // A failed watcher call resolves to an empty WatcherResponse, so callers never see the
        // error.
        return Single.just(new WatcherResponse());
    }

    private void performUnsubscribeFromEvent(long eventId, CompletableEmitter emitter) throws Exception {
        // Removes the Firebase references for this event through RealTimeManager.
        RealTimeManager.removeChildEventDependentReferences(eventId);
        // Disposes every event-dependent subscription, not only this event's, and nulls the
        // composite.
        clearDisposableEventDependent();
        // Releases this event's claims so a later subscribeToEvent can add its listeners again.
        clearEventId(eventId);
        emitter.onComplete();
    }

    private Single<List<Item>> loadItemComponentCompletely(long eventId, long componentId) {
        // Exchange errors are swallowed inside getUserSpecificItemExchangeList, so the items are
        // always fetched afterwards.
        return getUserSpecificItemExchangeList(eventId, componentId).andThen(getItems(eventId, componentId));
    }

    private Single<List<Session>> loadSessionComponentCompletely(long eventId, long componentId) {
        // Same order as for items: exchanges first, errors ignored, then all sessions.
        return getUserSpecificSessionExchangeList(eventId, componentId).andThen(getSessions(eventId, componentId));
    }

    private static void postBusEvent(Object o) {
        // Static, so it can be called from anonymous listeners and reaches every subscriber on the
        // shared bus.
        EVENT_BUS_MANAGER.post(o);
    }

    private Completable refreshItemComponent(long eventId, long componentId) {
        // All items of the component are deleted in one transaction before the reload, so items
        // removed on the server do not remain locally.
        return RealmInteractorImpl.continueWithRealmTransaction(new OnAsyncSetter<Realm>() {
            @Override
            public void onObjectResult(Realm realm) {
                // deleteCascade removes linked objects along with each item.
                RealmInteractorImpl.deleteCascade(realm, EventInteractorImpl.this.getComponentItemsQuery(Item.class, realm, componentId).findAll());
            }
        }).andThen(loadItemComponentCompletely(eventId, componentId).ignoreElement());
    }

    private Completable refreshSessionComponent(long eventId, long componentId) {
        return RealmInteractorImpl.continueWithRealmTransaction(new OnAsyncSetter<Realm>() {
            @Override
            public void onObjectResult(Realm realm) {
                RealmInteractorImpl.deleteCascade(realm, EventInteractorImpl.this.getComponentItemsQuery(Session.class, realm, componentId).findAll());
            }
        }).andThen(loadSessionComponentCompletely(eventId, componentId).ignoreElement());
    }

    private synchronized void removeComponentAttendees(Realm realm, long componentId, boolean includeMyself) {
        // Attendee holders of the component are removed whether or not the user's own attendee row
        // is kept.
        attendeeHolderInteractor.removeWholeComponentAttendeeHolders(realm, componentId);
        RealmQuery componentItemsQuery = getComponentItemsQuery(Attendee.class, realm, componentId);
        // Unless includeMyself is true, the current user's attendee row is kept, so user-specific
        // state survives a refresh.
        RealmResults results = (!includeMyself ? componentItemsQuery.notEqualTo("user.id", Long.valueOf(getUser().getId())) : componentItemsQuery).findAll();
        if (ListUtils.isNotEmptyCollection(results)) {
            RealmInteractorImpl.deleteCascade(realm, results);
        }
    }

    private synchronized Completable removeComponentAttendeesAsync(long componentId, boolean includeMyself) {
        return RealmInteractorImpl.continueWithRealmTransaction(new OnAsyncSetter<Realm>() {
            @Override
            public void onObjectResult(Realm realm) {
                EventInteractorImpl.this.removeComponentAttendees(realm, componentId, includeMyself);
            }
        });
    }

    public static synchronized Completable removeComponentWithItsMembersGlobal(long componentId) {
        // Goes to the interactor held by HomeActivity's component rather than to this instance;
        // used by code that has no reference to an interactor.
        return HomeActivity.getHomeControllerComponent().eventInteractor().removeComponentWithItsMembers(componentId);
    }

    public static synchronized Completable removeEventCompletelyGlobal(long eventId) {
        return HomeActivity.getHomeControllerComponent().eventInteractor().removeEventCompletely(eventId);
    }

    private synchronized <T> void removeEventId(long eventId, Class<T> clazz) {
        // A missing set is replaced by an empty one and stored, so after this call the class
        // always has an entry.
        Set<Long> set = this.watchingEventIds.get(clazz);
        if (set == null) {
            set = new HashSet<>();
        } else {
            set.remove(eventId);
        }
        this.watchingEventIds.put(clazz, set);
    }

    private synchronized void setReadAtFirst(long eventId) {
        Logger.d(this.TAG, "setReadAtFirst() called with: eventId = [" + eventId + "]");
        User user = getUser();
        if (user != null) {
            long id = user.getId();
            // now + 1 marks everything up to the current time as read, so realtime entries already
            // present are not handled again.
            long nowForChat = ChatHelper.getNowForChat() + 1;
            DatabaseReference databaseReferenceEventDependentEventId = getDatabaseReferenceEventDependentEventId(eventId);
            // The board names match the nodes watched under event_dependent/<eventId> in
            // initChangeListenerList, plus attendee.
            String[] boards = {"session_rating", "session_detail", "track", "region", "component", "attendee", "description", "social_account", "web_item", "map", "announcement", "live_stream"};
            int i = 0;
            for (int i1 = 0; i1 < boards.length; i1++) {
                RealTimeManager.setUserBoardToLocal(databaseReferenceEventDependentEventId.child(boards[i1]), nowForChat, id);
            }
            DatabaseReference databaseReferenceEventDependentEventId1 = getDatabaseReferenceEventDependentEventId(eventId, "v4");
            // The v4 board list matches the nodes watched under the v4 reference in
            // initChangeListenerList.
            String[] v4Boards = {"post", "post_comment", "comment", "post_like", "session", "session_join", "item"};
            for (int i1 = 0; i1 < v4Boards.length; i1++) {
                RealTimeManager.setUserBoardToLocal(databaseReferenceEventDependentEventId1.child(v4Boards[i1]), nowForChat, id);
            }
            DatabaseReference databaseReferenceEventDependentEventIdBadge = getDatabaseReferenceEventDependentEventIdBadge(eventId);
            // These badge keys, together with v4 track below, are the four keys read by
            // checkBadgeUpdate, so a fresh load skips their older entries.
            String[] badgeBoards = {"announcement", "component", "attendee"};
            for (int i1 = 0; i1 < badgeBoards.length; i1++) {
                RealTimeManager.setUserBoardToLocal(databaseReferenceEventDependentEventIdBadge.child(badgeBoards[i1]), nowForChat, id);
            }
            DatabaseReference databaseReferenceEventDependentEventIdBadge1 = getDatabaseReferenceEventDependentEventIdBadge(eventId, "v4");
            // Only track lives under the v4 badge reference.
            String[] v4BadgeBoards = {"track"};
            while (i < v4BadgeBoards.length) {
                RealTimeManager.setUserBoardToLocal(databaseReferenceEventDependentEventIdBadge1.child(v4BadgeBoards[i]), nowForChat, id);
                i++;
            }
            // Both hard refresh markers, global and user-specific, are set so a fresh load does
            // not trigger an immediate reload.
            RealTimeManager.setUserBoardToLocal(getEventDependentHardRefreshReference(this.databaseReferenceRoot, eventId), nowForChat, id);
            RealTimeManager.setUserBoardToLocal(getEventDependentHardRefreshReference(getDatabaseReferenceUserDependent().child(String.valueOf(id)), eventId), nowForChat, id);
        }
    }

    private void sortComponentListForFetchingOrder(List<Component> list) {
        if (ListUtils.isNotEmptyCollection(list)) {
            // Attendee components sort before all others, and ties are broken by ascending id.
            Collections.sort(list, (component, component1) -> {
                if (ComponentType.ATTENDEES == component.getTypeId() && ComponentType.ATTENDEES != component1.getTypeId()) {
                    return -1;
                }
                if (ComponentType.ATTENDEES == component1.getTypeId() && ComponentType.ATTENDEES != component.getTypeId()) {
                    return 1;
                }
                return Long.compare(component.getId(), component1.getId());
            });
        }
    }

    private synchronized <T> boolean willContinue(long eventId, Class<T> clazz) {
        // Check and claim happen in one synchronized call, so two concurrent subscriptions cannot
        // both register the same listener.
        Set<Long> set = this.watchingEventIds.get(clazz);
        if (set == null) {
            set = new HashSet<>();
        }
        if (set.contains(eventId)) {
            return false;
        }
        // The claim is kept until clearEventId, removeEventId or clearEventIds releases it.
        set.add(eventId);
        this.watchingEventIds.put(clazz, set);
        return true;
    }

    @Override
    public Single<Question> askQuestion(String questionText, boolean anonymous, long eventId, long componentId, @Nullable Long sessionId, @Nullable Long liveStreamId) {
        // A positive session id wins over a live-stream id, and without either the question goes
        // to the component's own Q&A.
        return this.eventServiceSingle.flatMap(service -> {
            QARequest request = new QARequest(questionText, anonymous);
            if (sessionId != null && sessionId.longValue() > 0) {
                return service.postSessionQAJsonApi(eventId, componentId, sessionId.longValue(), request).singleOrError();
            }
            if (liveStreamId != null && liveStreamId.longValue() > 0) {
                return service.postLiveStreamQAJsonApi(eventId, componentId, liveStreamId.longValue(), request).singleOrError();
            }
            return service.postComponentQAJsonApi(eventId, componentId, request).singleOrError();
        }).flatMap(document -> {
            Question question = Question.fromJsonApi(document.get());
            // A response with no mappable question fails the Single instead of emitting null.
            if (question == null) {
                throw new RuntimeException("Question in the response is null");
            }
            return Single.just(question);
        });
    }

    @Override
    public Single<String> checkAppVersion() {
        // Resolves to a store URL when an update is needed and to "" otherwise; only unexpected
        // errors reach the caller.
        return this.eventServiceSingle.flatMap(service -> service.checkAppVersion(CarbonAppInfoHelper.getAppId()).singleOrError()).flatMap(response -> parseAppVersion(response)).onErrorResumeNext(e -> recoverAppVersionError(e));
    }

    @Override
    public synchronized Single<Pair<Boolean, Event>> checkBadgeUpdate(long eventId, OnAsyncSetter<EventProgress> setter) {
        Logger.d(this.TAG, "checkBadgeUpdate() called with: eventId = [" + eventId + "], eventProgressOnAsyncSetter = [" + setter + "]");
        // Offline returns (false, null) without touching any marker.
        if (!NetworkUtil.isNetworkAvailable()) {
            return Single.just(new Pair<>(Boolean.FALSE, null));
        }
        List<Single<Boolean>> list = new ArrayList<>();
        DatabaseReference databaseReferenceEventDependentEventIdBadge = getDatabaseReferenceEventDependentEventIdBadge(eventId);
        // Each key reads its own marker and entries. The attendee check is the only one given the
        // progress setter, because it can start a hard refresh.
        list.add(executeBadgeUpdate(getDatabaseReferenceEventDependentEventIdBadge(eventId, "v4"), "track"));
        list.add(executeBadgeUpdate(databaseReferenceEventDependentEventIdBadge, "announcement"));
        list.add(executeBadgeUpdate(databaseReferenceEventDependentEventIdBadge, "component"));
        list.add(executeBadgeUpdate(databaseReferenceEventDependentEventIdBadge, "attendee", setter));
        int[] completedCount = new int[1];
        Arrays.fill(completedCount, 0);
        // One flag per check, filled in arrival order; finishBadgeUpdate only needs to know
        // whether any is true.
        boolean[] completedFlags = new boolean[list.size()];
        Arrays.fill(completedFlags, false);
        // All four checks run concurrently; lastOrError waits for every one before the event is
        // reloaded at most once.
        return Single.merge(list).doOnNext(result -> updateBadgeCounts(completedFlags, completedCount, result)).lastOrError().flatMap(result -> finishBadgeUpdate(completedFlags, eventId, result));
    }

    @Override
    public Single<Boolean> checkHardRefresh(long eventId, OnAsyncSetter<EventProgress> onAsyncSetter) {
        // The global hard_refresh node is checked first; afterHardRefreshCheck adds the
        // user-specific one.
        return checkHardRefresh(eventId, databaseReferenceRoot, onAsyncSetter)
                .flatMap(hardRefresh -> afterHardRefreshCheck(eventId, onAsyncSetter, hardRefresh));
    }

    @Override
    public Completable checkHasCommunity() {
        // Counts stored communities on a Realm from getRealmInstance.
        return RealmInteractorImpl.getRealmInstance()
                .flatMap(realm -> hasCommunity(realm))
                .flatMapCompletable(hasCommunity -> Completable.create(e -> {
                    // The flag and UpdateCommunityExistenceEvent change only when the result
                    // differs from the cached value.
                    if (EventHelper.hasCommunity() != hasCommunity) {
                        EventHelper.setHasCommunity(hasCommunity);
                        postBusEvent(new UpdateCommunityExistenceEvent(hasCommunity));
                        e.onComplete();
                    }
                    e.onComplete();
                }));
    }

    @Override
    public Completable contactPlanner(long eventId, String email) {
        ContactPlannerRequest request = new ContactPlannerRequest();
        request.setEmail(email);
        // Only completion is reported; the response body is discarded.
        return eventServiceSingle
                .flatMap(generalService -> generalService.contactPlanner(eventId, request).singleOrError())
                .ignoreElement();
    }

    @Override
    public Single<List<Item>> fetchItemList(long eventId, Set<Long> idSet) {
        // Fetches the listed item ids through the unknown-items endpoint and stores them without
        // posting a list event.
        return getWholeUnknownItemListJsonApi(eventId, EventHelper.prepareUnknownIds(idSet))
                .flatMap(this::handleItemListResponse);
    }

    @Override
    public Single<List<Session>> fetchSessionList(long eventId, Set<Long> idSet) {
        return getWholeUnknownSessionListJsonApi(eventId, EventHelper.prepareUnknownIds(idSet))
                .flatMap(this::handleSessionListResponse);
    }

    @Override
    public Single<Announcement> getAnnouncement(long eventId, long componentId, long announcementId) {
        // The fetched announcement is saved and the stored result emitted.
        return eventServiceSingle
                .flatMap(eventService -> eventService.getAnnouncement(eventId, componentId, announcementId).singleOrError())
                .flatMap(announcementResponse -> RealmInteractorImpl.copyToRealmOrUpdateAsync(announcementResponse.getAnnouncement()));
    }

    @Override
    public Single<List<Announcement>> getAnnouncements(long eventId, long componentId) {
        // Replaces or adds the component's announcements in Realm.
        return eventServiceSingle
                .flatMap(eventService -> eventService.getAnnouncements(eventId, componentId).singleOrError())
                .flatMap(announcementResponse -> RealmInteractorImpl.copyToRealmOrUpdateAsync(announcementResponse.getAnnouncements()))
                .flatMap(result -> {
                    // UpdateAnnouncementListEvent is posted only for a non-empty result.
                    if (ListUtils.isNotEmptyCollection(result)) {
                        postBusEvent(new UpdateAnnouncementListEvent(componentId));
                    }
                    return Single.just(result);
                });
    }

    @Override
    public Single<Attendee> getAttendee(long eventId, long attendeeId) {
        // Loads one attendee and merges it with local state before saving.
        return eventServiceSingle
                .flatMap(eventService -> eventService.getAttendeeJsonApi(eventId, attendeeId).singleOrError())
                .flatMap(attendeeResponseDocument -> {
                    Attendee attendee = Attendee.fromJsonApi(attendeeResponseDocument.get());
                    if (attendee != null) {
                        return Single.just(attendee);
                    } else {
                        return Single.error(new NullPointerException("Could not map attendee from result: eventId: "
                                + eventId + " attendeeId: " + attendeeId));
                    }
                })
                .flatMap(attendee -> Single.just(AttendeeHelper.updateAttendeeFromRealm(attendee)))
                .flatMap(RealmInteractorImpl::copyToRealmOrUpdateAsync);
    }

    @Override
    public Single<PaginationHolder<List<Attendee>>> getAttendeeListPage(String pageUrl, long eventId, long componentId) {
        // pageUrl becomes the extra endpoint, so a non-empty page URL drops every filter
        // parameter; the componentId keys holder type 1, and type 2 means no sort.
        return getAttendeeListPage(false, pageUrl, eventId, componentId, "", false, null, 2);
    }

    @Override
    public Single<RealmResults<Event>> getCommunityList(Realm realm) {
        // Results are live and bound to the caller's Realm and thread.
        return getCommunityQuery(realm)
                .flatMap(realmQuery -> Single.just(realmQuery.findAll()));
    }

    @Override
    public Single<Component> getComponent(long eventId, long componentId) {
        // The component is mapped from the response and stored; the saved copy is emitted.
        return eventServiceSingle
                .flatMap(eventService -> eventService.getComponent(eventId, componentId).singleOrError())
                .flatMap(componentDocument -> RealmInteractorImpl.copyToRealmOrUpdateAsync(Component.fromJsonApi(componentDocument.get())));
    }

    @Override
    public Single<RealmResults<Announcement>> getComponentAnnouncements(Realm realm, long componentId) {
        return Single.create(emitter -> emitComponentAnnouncements(realm, componentId, emitter));
    }

    @Override
    public Single<RealmResults<Attendee>> getComponentAttendees(Realm realm, long componentId) {
        return Single.create(emitter -> emitComponentAttendees(realm, componentId, emitter));
    }

    @Override
    public Single<ArrayList<Attendee>> getComponentAttendeesCopy(long componentId) {
        // The helper supplies the Realm to query, and a list copy comes out of it.
        return RealmInteractorImpl.getCopyOfRealmNeededList(new OnAsyncGetter<Single<RealmResults<Attendee>>, Realm>() {
            @Override
            public Single<RealmResults<Attendee>> onGet(Realm realm) {
                return getComponentAttendees(realm, componentId);
            }
        });
    }

    @Override
    public Single<RealmResults<Item>> getComponentItems(Realm realm, long componentId) {
        return Single.create(emitter -> emitComponentItems(realm, componentId, emitter));
    }

    @Override
    public Single<RealmResults<LiveStream>> getComponentLiveStreamList(Realm realm, long componentId) {
        return Single.create(emitter -> emitComponentLiveStreamList(realm, componentId, emitter));
    }

    @Override
    public Single<List<Map>> getComponentMaps(Realm realm, long componentId) {
        return Single.create(emitter -> emitComponentMaps(realm, componentId, emitter));
    }

    @Override
    public Single<RealmResults<Post>> getComponentPosts(Realm realm, long componentId) {
        // -1 means no post limit, and the two-argument overload adds -1L for no createdAt bound.
        return getComponentPosts(realm, componentId, -1);
    }

    @Override
    public Single<RealmResults<Region>> getComponentRegions(Realm realm, long componentId) {
        return Single.create(emitter -> emitComponentRegions(realm, componentId, emitter));
    }

    @Override
    public Single<RealmResults<Session>> getComponentSessions(Realm realm, long componentId) {
        return Single.create(emitter -> emitComponentSessions(realm, componentId, emitter));
    }

    @Override
    public Single<ArrayList<Session>> getComponentSessionsCopy(long componentId) {
        return RealmInteractorImpl.getCopyOfRealmNeededList(new OnAsyncGetter<Single<RealmResults<Session>>, Realm>() {
            @Override
            public Single<RealmResults<Session>> onGet(Realm realm) {
                return getComponentSessions(realm, componentId);
            }
        });
    }

    @Override
    public Single<RealmResults<SocialAccount>> getComponentSocialAccountList(Realm realm, long componentId) {
        return Single.create(emitter -> emitComponentSocialAccountList(realm, componentId, emitter));
    }

    @Override
    public Single<RealmResults<Track>> getComponentTracks(Realm realm, long componentId) {
        return Single.create(emitter -> emitComponentTracks(realm, componentId, emitter));
    }

    @Override
    public Single<RealmResults<WebItem>> getComponentWebItems(Realm realm, long componentId) {
        return Single.create(emitter -> emitComponentWebItems(realm, componentId, emitter));
    }

    @Override
    public Single<List<Component>> getComponents(long eventId) {
        // All components of the event are replaced or added in Realm from the response.
        return eventServiceSingle
                .flatMap(eventService -> eventService.getComponents(eventId).singleOrError())
                .flatMap(componentDocument -> RealmInteractorImpl.copyToRealmOrUpdateAsync(Component.fromJsonApi(componentDocument)))
                .flatMap(result -> {
                    // UpdateComponentListEvent is posted only for a non-empty list.
                    if (ListUtils.isNotEmptyCollection(result)) {
                        postBusEvent(new UpdateComponentListEvent(eventId));
                    }
                    return Single.just(result);
                });
    }

    @Override
    public RealmQuery<Component> getComponentsQuery(Realm realm, long eventId) {
        // false selects components whose settings.isHidden is false, ordered by orderValue.
        return getComponentsQuery(realm, eventId, false);
    }

    @Override
    public Single<RealmResults<Event>> getCurrentAndUpcomingEventList(Realm realm) {
        // Live results on the caller's Realm; see getCurrentAndUpcomingEventQuery for the date
        // boundary.
        return getCurrentAndUpcomingEventQuery(realm)
                .flatMap(realmQuery -> Single.just(realmQuery.findAll()));
    }

    @Override
    public DatabaseReference getDatabaseReferenceEventDependent() {
        // Plain event_dependent under the root, with no prefix keys.
        return getDatabaseReferenceEventDependent("");
    }

    @Override
    public Single<RealmResults<Announcement>> getEventAnnouncements(Realm realm, long eventId) {
        return getEventAnnouncements(realm, eventId, false);
    }

    @Override
    public Single<RealmResults<Attendee>> getEventAttendees(Realm realm, long eventId) {
        return getEventAttendees(realm, eventId, false);
    }

    @Override
    public Single<RealmQuery<Attendee>> getEventAttendeesQuery(Realm realm, long eventId) {
        return getEventAttendeesQuery(realm, eventId, false);
    }

    @Override
    public Single<RealmResults<Badge>> getEventBadges(Realm realm, long eventId) {
        return Single.create(emitter -> {
            // Only the event is read here; the badges returned are managed objects of the caller's
            // Realm.
            Event realmEvent = RealmInteractorImpl.getAndCopyFromRealmById(realm, Event.class, eventId);
            if (realmEvent != null) {
                List<Long> badgeIds = new ArrayList<>();
                List<Badge> badgeList = realmEvent.getBadges();

                if (ListUtils.isNotEmptyCollection(badgeList)) {
                    for (Badge badge : badgeList) {
                        if (badge != null)
                            badgeIds.add(badge.getId());
                    }
                }

                // The event's own badge list is extended with the event's no-track badge, found by
                // eventId.
                Badge noTrackBadge = realm.where(Badge.class)
                        .equalTo("eventId", realmEvent.getId())
                        .equalTo("isNoTrack", true)
                        .findFirst();
                if (noTrackBadge != null)
                    badgeIds.add(noTrackBadge.getId());

                // For badges [3, 5] plus no-track badge 9, the result contains ids 3, 5 and 9.
                emitter.onSuccess(RealmInteractorImpl.getRealmResultsByIds(realm, Badge.class, badgeIds));

            } else {
                // With no stored event, every badge with that eventId is returned, sorted by id.
                emitter.onSuccess(realm.where(Badge.class)
                        .equalTo("eventId", eventId)
                        .sort("id", Sort.ASCENDING)
                        .findAll());
            }
        });
    }

    @Override
    public Single<Event> getEventDetail(long eventId) {
        // Fetches, merges with local fields through EventHelper, saves, then refreshes the
        // community flag.
        return eventServiceSingle
                .flatMap(generalService -> generalService.getEventJsonApi(eventId).singleOrError())
                .flatMap(eventResponseDocument -> {
                    Event event = Event.fromJsonApi(eventResponseDocument.get());
                    if (event != null) {
                        return Single.just(event);
                    } else {
                        return Single.error(new NullPointerException("Could not fetch event by id: " + eventId));
                    }
                })
                .flatMap(event -> Single.just(EventHelper.updateEventDetailFromRealm(event)))
                .flatMap(RealmInteractorImpl::copyToRealmOrUpdateAsync)
                .onErrorResumeNext(t -> {
                    // Only offline errors fall back to the stored copy; other errors, or no stored
                    // event, propagate.
                    if (OfflineErrorManager.isOfflineError(t)) {
                        try (Realm eventRealm = Realm.getDefaultInstance()) {
                            Event currentEvent = RealmInteractorImpl.getAndCopyFromRealmById(eventRealm, Event.class, eventId);
                            if (currentEvent != null) {
                                return Single.just(currentEvent);
                            }
                        }
                    }
                    return Single.error(t);
                }).flatMap(currentEvent -> onEventDetailLoaded(currentEvent));
    }

    @Override
    public Single<RealmResults<Item>> getEventItems(Realm realm, long eventId, int currentUserRole) {
        return getEventItems(realm, eventId, currentUserRole, false);
    }

    @Override
    public Single<Description> getEventOverview(Event event) {
        // The network description is saved and attached to the event in one transaction on a
        // short-lived default Realm.
        return eventServiceSingle
                .flatMap(eventService -> eventService.getEventOverview(event.getId()).singleOrError())
                .flatMap(eventHolder -> Single.just(eventHolder.getDescription()))
                .flatMap(description -> {
                    try (Realm eventOverview = Realm.getDefaultInstance()) {
                        // A transaction is used so the description and its link to the event are
                        // committed together.
                        eventOverview.executeTransaction(realm -> {
                            Description englishDescription = RealmInteractorImpl.copyToRealmOrUpdateSync(realm, description);

                            if (englishDescription != null) {
                                // The event is looked up by id in the same transaction.
                                Event event1 = realm.where(Event.class).equalTo("id", event.getId()).findFirst();

                                // When the event is not stored yet, the passed event is saved
                                // first so the description has something to attach to.
                                if (event1 == null)
                                    event1 = RealmInteractorImpl.copyToRealmOrUpdateSync(realm, event);

                                if (event1 != null) {
                                    event1.setDescription(englishDescription);
                                }
                            }
                        });
                    }
                    return Single.just(description);
                })
                .onErrorResumeNext(t -> {
                    // Offline falls back to the stored description of the last event with that id,
                    // copied out of Realm.
                    if (OfflineErrorManager.isOfflineError(t)) {
                        try (Realm eventRealm = Realm.getDefaultInstance()) {
                            RealmResults<Event> events = RealmInteractorImpl.getRealmResultsById(eventRealm, Event.class, event.getId());
                            if (ListUtils.isNotEmptyCollection(events)) {
                                // last() picks the final result when more than one row has that
                                // id.
                                Event currentEvent = events.last();
                                if (currentEvent != null) {
                                    Description description = currentEvent.getDescription();
                                    if (description != null) {
                                        description = RealmInteractorImpl.copyObjectProperties(eventRealm, description);
                                        if (description != null) {
                                            return Single.just(description);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return Single.error(t);
                });
    }

    @Override
    public Single<RealmResults<Session>> getEventSessions(Realm realm, long eventId) {
        return getEventSessions(realm, eventId, false);
    }

    @Override
    public Single<List<Event>> getEvents() {
        // true enables the offline cache fallback.
        return getEvents(true);
    }

    @Override
    public Single<List<Event>> getFeaturedEvents() {
        // The network list is merged with local data before it is stored as featured events.
        return EventHelper.updateEventListDetailFromRealmAsync(eventServiceSingle
                .flatMap(eventService -> eventService.getFeaturedEvents().singleOrError())
                .flatMap(resultListResponse -> Single.just(resultListResponse.getEvents())))
                .flatMap(events -> onFeaturedEventsLoaded(events))
                .onErrorResumeNext(t -> onFeaturedEventsError(t));
    }

    @Override
    public Single<ArrayList<Attendee>> getHolderAttendeesCopy(Realm realm, int itemLength, long currentUserId) {
        // Forwards with -1L as the last id.
        return getHolderAttendeesCopy(realm, itemLength, currentUserId, -1L);
    }

    @Override
    public Single<Item> getItem(long eventId, long componentId, long itemId) {
        // A response that cannot be mapped to an item fails with NullPointerException rather than
        // storing nothing.
        return eventServiceSingle
                .flatMap(eventService -> eventService.getItemJsonApi(eventId, componentId, itemId).singleOrError())
                .flatMap(itemResponseDocument -> {
                    Item item = Item.fromJsonApi(itemResponseDocument.get());
                    if (item != null) {
                        return Single.just(item);
                    } else {
                        return Single.error(new NullPointerException("Could not fetch item by id: " + itemId));
                    }
                })
                .flatMap(item -> Single.just(ListItemHelper.updateItemFromRealm(item)))
                .flatMap(RealmInteractorImpl::copyToRealmOrUpdateAsync);
    }

    @Override
    public Single<List<Item>> getItems(long eventId, long componentId) {
        // A full load of the component's items with no timestamp.
        return fetchAndPrepareItems(eventId, componentId);
    }

    @Override
    public Single<List<Item>> getItemsDifference(long eventId, long componentId) {
        // The stored board timestamp for this component's items, or 0 when none exists.
        return Single.fromCallable(() -> {
            UserBoard userBoard = EventHelper.getTimestampForComponent("item", eventId, componentId);
            return userBoard != null ? userBoard.getTimestamp() : 0L;
        })
                .flatMap(lastTimeStamp -> fetchItemsSince(eventId, componentId, lastTimeStamp))
                .onErrorResumeNext(t -> onItemsDifferenceError(t));
    }

    @Override
    public Single<LiveStream> getLiveStream(long eventId, long liveStreamId) {
        // The fetched stream is saved, and UpdateLiveStreamEvent carries the stored copy.
        return eventServiceSingle
                .flatMap(eventService -> eventService.getLiveStream(eventId, liveStreamId).singleOrError())
                .flatMap(liveStreamResponse -> RealmInteractorImpl.copyToRealmOrUpdateAsync(liveStreamResponse.getLiveStream()))
                .doOnSuccess(liveStream -> postBusEvent(new UpdateLiveStreamEvent(liveStream)));
    }

    private Completable removeLiveStreams(long componentId) {
        return RealmInteractorImpl.continueWithRealmTransaction(new OnAsyncSetter<Realm>() {
            @Override
            public void onObjectResult(Realm realm) {
                // Unmanaged copies are made before deleteCascade, because managed objects become
                // invalid once deleted.
                RealmResults<LiveStream> liveStreams = getComponentItemsQuery(LiveStream.class, realm, componentId).findAll();
                // Each removed stream is announced with the true flag so open screens can react to
                // its removal.
                for (LiveStream liveStream : realm.copyFromRealm(liveStreams))
                    postBusEvent(new UpdateLiveStreamEvent(liveStream, true));
                RealmInteractorImpl.deleteCascade(realm, liveStreams);
            }
        });
    }

    @Override
    public Single<Map> getMap(long eventId, long componentId, long mapId) {
        // Saves one map from the response and emits the stored copy.
        return eventServiceSingle
                .flatMap(eventService -> eventService.getMap(eventId, componentId, mapId).singleOrError())
                .flatMap(mapResponse -> RealmInteractorImpl.copyToRealmOrUpdateAsync(mapResponse.getMap()));
    }

    @Override
    public Single<List<Map>> getMaps(long eventId, long componentId) {
        // Saves every map of the component from the response.
        return eventServiceSingle
                .flatMap(eventService -> eventService.getMaps(eventId, componentId).singleOrError())
                .flatMap(mapResponse -> RealmInteractorImpl.copyToRealmOrUpdateAsync(mapResponse.getMaps()));
    }

    @Override
    public Single<Attendee> getMyAttendee(long eventId, long componentId) {
        // Loads the user's own attendee for the event, merges it with local state and saves it.
        return eventServiceSingle
                .flatMap(eventService -> eventService.getMyAttendeeJsonApi(eventId).singleOrError())
                .flatMap(attendeeResponseDocument -> {
                    Attendee attendee = Attendee.fromJsonApi(attendeeResponseDocument.get());
                    // The ban is announced on the bus, but the attendee is still saved and
                    // returned.
                    if (attendee != null && attendeeResponseDocument.get().isBanned()) {
                        // the user was banned from the event: Home takes them out of it
                        EVENT_BUS_MANAGER.post(new QuitBannedAttendeeFromEvent(eventId));
                    }
                    if (attendee != null) {
                        return Single.just(attendee);
                    } else {
                        return Single.error(new NullPointerException("Could not map attendee from result: eventId: "
                                + eventId + " componentId: " + componentId));
                    }
                })
                .flatMap(attendee -> Single.just(AttendeeHelper.updateAttendeeFromRealm(attendee)))
                .flatMap(RealmInteractorImpl::copyToRealmOrUpdateAsync)
                .onErrorResumeNext(t -> onMyAttendeeError(eventId, t));
    }

    @Override
    public Single<List<Event>> getMyEvents() {
        // Every page of attended events is fetched, mapped, merged and saved as the new
        // RealmMyEvents snapshot.
        return getWholeMyEventListJsonApi()
                .flatMap(eventList -> Single.just(Event.fromJsonApi(eventList)))
                .flatMap(events -> Single.just(EventHelper.updateMidiEventListFromRealm(events)))
                .flatMap(events -> onMyEventsLoaded(events))
                .onErrorResumeNext(t -> onMyEventsError(t));
    }

    @Override
    public Single<RealmResults<Event>> getPastEventList(Realm realm) {
        // Live results on the caller's Realm; see getPastEventQuery for the date boundary.
        return getPastEventQuery(realm)
                .flatMap(realmQuery -> Single.just(realmQuery.findAll()));
    }

    @Override
    public Single<PollResponse> getPoll(long eventId, long groupId, Long sessionId, Long liveStreamId, long pollId) {
        return eventServiceSingle
                .flatMap(eventService -> {
                    // Same priority as the other poll calls: session, then live stream, then
                    // component.
                    if (sessionId != null && sessionId > 0) {
                        return eventService.getSessionPoll(eventId, groupId, sessionId, pollId).singleOrError();
                    } else if (liveStreamId != null && liveStreamId > 0) {
                        return eventService.getLiveStreamPoll(eventId, groupId, liveStreamId, pollId).singleOrError();
                    } else {
                        return eventService.getComponentPoll(eventId, groupId, pollId).singleOrError();
                    }
                });
    }

    @Override
    public Single<PollAnswersResponse> getPollAnswers(long eventId, long groupId, Long sessionId, Long liveStreamId) {
        // Only the positive ids count; null or 0 falls through to the next level.
        return eventServiceSingle
                .flatMap(eventService -> {
                    if (sessionId != null && sessionId > 0) {
                        return eventService.getSessionPollAnswers(eventId, groupId, sessionId).singleOrError();
                    } else if (liveStreamId != null && liveStreamId > 0) {
                        return eventService.getLiveStreamPollAnswers(eventId, groupId, liveStreamId).singleOrError();
                    } else {
                        return eventService.getComponentPollAnswers(eventId, groupId).singleOrError();
                    }
                });
    }

    @Override
    public Single<PollListResponse> getPollList(long eventId, long groupId, Long sessionId, Long liveStreamId) {
        // Lists the polls of the session, live stream or component, in that order of priority.
        return eventServiceSingle
                .flatMap(eventService -> {
                    if (sessionId != null && sessionId > 0) {
                        return eventService.getSessionPollList(eventId, groupId, sessionId).singleOrError();
                    } else if (liveStreamId != null && liveStreamId > 0) {
                        return eventService.getLiveStreamPollList(eventId, groupId, liveStreamId).singleOrError();
                    } else {
                        return eventService.getComponentPollList(eventId, groupId).singleOrError();
                    }
                });
    }

    @Override
    public Single<Post> getPost(final long eventId, final long componentId, final long postId) {
        // handlePostJsonApi maps the response, and WallHelper.loadPost finishes the post for the
        // event.
        return eventServiceSingle
                .flatMap(eventService -> eventService.getPostJsonApi(eventId, componentId, postId).singleOrError())
                .flatMap(WallHelper::handlePostJsonApi)
                .flatMap(post -> WallHelper.loadPost(post, eventId))
                .onErrorResumeNext(throwable -> {
                    // when offline, fall back to the locally stored post
                    if (OfflineErrorManager.isOfflineError(throwable)) {
                        // Only offline errors fall back to the stored post; other errors
                        // propagate.
                        try (Realm realm = Realm.getDefaultInstance()) {
                            Post post = RealmInteractorImpl.getAndCopyFromRealmById(realm, Post.class, postId);
                            if (post != null)
                                return Single.just(post);
                        }
                    }
                    return Single.error(throwable);
        });

    }

    @Override
    public Single<PaginationHolder<List<Post>>> getPostList(final String url,
                                                            final long eventId,
                                                            final long componentId) {
        // Fetches one page of posts. pageUrl is appended to the wall path, and an empty one
        // fetches the first page.
        return getWallPostListJsonApiPage(url, eventId, componentId)
                .flatMap(postList -> {
                    // users starts empty and is only non-empty when Post.fromJsonApi adds entries
                    // to it.
                    List users = new ArrayList<>();
                    return Single.<List<Post>>just(Post.fromJsonApi(postList, users))
                            .flatMap(postListResponse -> {
                                // Included users are merged with local data and saved before the
                                // posts go through WallHelper.
                                if (ListUtils.isNotEmptyCollection(users)) {
                                    UserHelper.updateMiniUserListFromLocal(users);
                                    RealmInteractorImpl.copyToRealmOrUpdateSync(users);
                                }
                                return Single.just(postListResponse);
                            })
                            .flatMap(posts -> Single.just(
                                    new PaginationHolder<>(posts, postList.getMetaJsonApi(), postList.getLinkJsonApi())));
                })
                .flatMap(postPaginationHolder -> WallHelper.loadPostList(
                        postPaginationHolder.getPaginatedData(), eventId, componentId)
                        .flatMap(posts -> {
                            // The holder keeps the server's paging metadata and receives the posts
                            // returned by loadPostList.
                            postPaginationHolder.setPaginatedData(posts);
                            return Single.just(postPaginationHolder);
                        }));
    }

    @Override
    public Single<QuestionAndAnswer[]> getQaItem(final long eventId,
                                                 final long componentId,
                                                 @Nullable final Long sessionId,
                                                 @Nullable final Long liveStreamId) {
        // Loads the Q&A item of the session, live stream or component, in that order of priority.
        return eventServiceSingle
                .flatMap(eventService -> {
                    if (sessionId != null && sessionId > 0) {
                        return eventService.getSessionQAItemJsonApi(eventId, componentId, sessionId).singleOrError();
                    } else if (liveStreamId != null && liveStreamId > 0) {
                        return eventService.getLiveStreamQAItemJsonApi(eventId, componentId, liveStreamId).singleOrError();
                    }
                    return eventService.getComponentQAItemJsonApi(eventId, componentId).singleOrError();
                })
                .flatMap(response -> {
                    // An unmappable response gives an empty array instead of an error.
                    QuestionAndAnswer qaItem = QuestionAndAnswer.fromJsonApi(response.get());

                    if (qaItem != null) {
                        return Single.just(ListUtils.arrayOf(qaItem));
                    }

                    // Callers can use the array length to tell whether a Q&A item exists.
                    return Single.just(new QuestionAndAnswer[0]);
                });
    }

    @Override
    public Single<PaginationHolder<List<Question>>> getQaList(
            final long eventId,
            final long componentId,
            final Long sessionId,
            final Long liveStreamId) {
        // Fetches the first page, since the page postfix is empty.
        return getQuestionListPage("", eventId, componentId, sessionId, liveStreamId);
    }

    @Override
    public Single<Question[]> getQaQuestion(final long eventId,
                                            final long componentId,
                                            @Nullable final Long sessionId,
                                            @Nullable final Long liveStreamId,
                                            final long questionId) {
        // Loads one question, with the same session, live stream and component priority.
        return eventServiceSingle
                .flatMap(eventService -> {
                    if (sessionId != null && sessionId > 0) {
                        return eventService.getSessionQaQuestionJsonApi(eventId, componentId, sessionId, questionId).singleOrError();
                    } else if (liveStreamId != null && liveStreamId > 0) {
                        return eventService.getLiveStreamQaQuestionJsonApi(eventId, componentId, liveStreamId, questionId).singleOrError();
                    }
                    return eventService.getComponentQaQuestionJsonApi(eventId, componentId, questionId).singleOrError();
                })
                .flatMap(response -> {
                    // An unmappable response gives an empty array instead of an error.
                    Question question = Question.fromJsonApi(response.get());
                    if (question != null) {
                        return Single.just(ListUtils.arrayOf(question));
                    }
                    return Single.just(new Question[0]);
                });
    }

    @Override
    public Single<QrItem> getQrItem(long eventId, final long componentId) {
        // Loads the QR item and stores a string form of its generated image with it.
        return eventServiceSingle
                .flatMap(eventService -> eventService.getQrItem(eventId, componentId).singleOrError())
                .flatMap(response -> {
                    QrItem qrItem = QrItem.fromJsonApi(response.get());
                    if(qrItem != null){
                        // If no bitmap can be generated, the item is stored without an image
                        // string.
                        Bitmap qrBitmap = EventHelper.generateQr(qrItem.getCode());
                        if(qrBitmap != null){
                            qrItem.setQrImage(EventHelper.bitmapToString(qrBitmap));
                        }
                        return RealmInteractorImpl.copyToRealmOrUpdateAsync(qrItem);
                    }
                    // A response without a mappable QR item fails the Single.
                    return Single.error(new NullPointerException("Could not fetch QrItem by eventId: " + eventId + " componentId: " + componentId));
                });
    }

    @Override
    public Single<String> getReferIdentifier() {
        // Only the identifier field of the response is emitted.
        return eventServiceSingle
                .flatMap(eventService -> eventService.getReferIdentifier().singleOrError())
                .flatMap(response -> Single.just(response.getIdentifier()));
    }

    @Override
    public Single<Region> getRegion(final long eventId, final long componentId, final long regionId) {
        // Saves one region from the response and emits the stored copy.
        return eventServiceSingle
                .flatMap(eventService -> eventService.getRegion(eventId, componentId, regionId).singleOrError())
                .flatMap(response -> RealmInteractorImpl.copyToRealmOrUpdateAsync(response.getRegion()));
    }

    @Override
    public Single<List<Region>> getRegions(final long eventId, final long componentId) {
        // Saves every region of the component from the response.
        return eventServiceSingle
                .flatMap(eventService -> eventService.getRegions(eventId, componentId).singleOrError())
                .flatMap(response -> RealmInteractorImpl.copyToRealmOrUpdateAsync(response.getRegions()));
    }

    @Override
    public Single<String> getRoomId(String latitude, String longitude) {
        // The coordinates are sent as strings and only the room id of the response is emitted.
        final RoomRequest request = new RoomRequest();

        request.setLatitude(latitude);
        request.setLongitude(longitude);

        return eventServiceSingle
                .flatMap(eventService -> eventService.getRoom(request).singleOrError())
                .flatMap(response -> Single.just(response.getRoomId()));
    }

    @Override
    public Single<Session> getSession(final long eventId, final long componentId, final long sessionId) {
        // Maps, merges with local session data and saves a single session.
        return eventServiceSingle
                .flatMap(eventService -> eventService.getSessionJsonApi(eventId, componentId, sessionId).singleOrError())
                .flatMap(sessionJsonApiCarbonBaseDocumentResponse -> {

                    Session session = Session.fromJsonApi(sessionJsonApiCarbonBaseDocumentResponse.get());
                    if (session != null) return Single.just(session);
                    else
                        return Single.error(new NullPointerException("Could not fetch session by id: " + sessionId));
                })
                .flatMap(session -> Single.just(SessionHelper.updateSessionFromRealm(session)))
                .flatMap(RealmInteractorImpl::copyToRealmOrUpdateAsync);

    }

    @Override
    public Single<List<Session>> getSessions(final long eventId, final long componentId) {
        // A full session load: no difference timestamp and no updated flag.
        return fetchAndPrepareSessions(eventId, componentId);
    }

    @Override
    public Single<List<Session>> getSessionsDifference(long eventId, long componentId) {
        // The stored board timestamp for this component's sessions, or 0 when none exists.
        return Single.fromCallable(
                () -> {
                    UserBoard lastChange = EventHelper.getTimestampForComponent("session", eventId, componentId);
                    return lastChange != null ? lastChange.getTimestamp() : 0L;
                })
                .flatMap(timeStamp -> sessionsDifferenceSource(eventId, componentId, timeStamp))
                .onErrorResumeNext(throwable -> sessionsDifferenceError(throwable));
    }

    @Override
    public Single<SocialAccount> getSocialAccount(final long eventId,
                                                  final long componentId,
                                                  final long socialAccountId) {
        // Maps one social account from the response and saves it.
        return eventServiceSingle
                .flatMap(subscriber -> subscriber.getSocialAccount(eventId, componentId, socialAccountId).singleOrError())
                .flatMap(socialAccountCarbonBaseDocumentResponse ->
                        RealmInteractorImpl.copyToRealmOrUpdateAsync(SocialAccount.fromJsonApi(socialAccountCarbonBaseDocumentResponse.get())));
    }

    @Override
    public Single<List<SocialAccount>> getSocialAccounts(final long eventId, final long componentId) {
        // Maps and saves every social account of the component.
        return eventServiceSingle
                .flatMap(subscriber -> subscriber.getSocialAccounts(eventId, componentId).singleOrError())
                .flatMap(socialAccountListCarbonBaseDocumentResponse ->
                        RealmInteractorImpl.copyToRealmOrUpdateAsync(SocialAccount.fromJsonApi(socialAccountListCarbonBaseDocumentResponse)));
    }

    @Override
    public Single<Track> getTrack(final long eventId, final long componentId, final long trackId) {
        // Saves the track from the response and emits the stored copy.
        return eventServiceSingle
                .flatMap(subscriber -> subscriber.getTrack(eventId, componentId, trackId).singleOrError())
                .flatMap(trackResponse ->
                        RealmInteractorImpl.copyToRealmOrUpdateAsync(trackResponse.getTrack()));
    }

    @Override
    public Single<List<Track>> getTracks(final long eventId, final long componentId) {
        // Saves every track of the component.
        return eventServiceSingle
                .flatMap(subscriber -> subscriber.getTracks(eventId, componentId).singleOrError())
                .flatMap(trackResponse -> RealmInteractorImpl.copyToRealmOrUpdateAsync(trackResponse.getTracks()));
    }

    @Override
    public Completable getUserSpecificSessionExchangeList(final long eventId, final long componentId) {
        // Exchange data is stored, and any error completes silently so session loading always
        // continues.
        return eventServiceSingle
                .flatMap(subscriber -> subscriber.getUserSpecificSessionExchangeList(eventId, componentId).singleOrError())
                .flatMap(exchangeListResponse ->
                        RealmInteractorImpl.copyToRealmOrUpdateAsync(SessionExchange.fromJsonApi(exchangeListResponse)))
                .ignoreElement()
                .onErrorResumeNext(throwable -> exchangeListError(throwable));
    }

    @Override
    public Single<VideoRoomResponse> getVideoRoom(final long eventId, final long componentId, long videoRoomId) {
        // Returned as received; nothing is stored.
        return eventServiceSingle
                .flatMap(eventService -> eventService.getVideoRoom(eventId, componentId, videoRoomId).singleOrError());
    }

    @Override
    public Single<VideoRoomListResponse> getVideoRoomList(final long eventId, final long componentId) {
        // Returned as received; nothing is stored.
        return eventServiceSingle
                .flatMap(eventService -> eventService.getVideoRoomList(eventId, componentId).singleOrError());
    }

    @Override
    public Single<List<Question>> getWaitingQaList(final long eventId,
                                                   final long componentId,
                                                   @Nullable final Long sessionId,
                                                   @Nullable final Long liveStreamId) {
        // The waiting-questions path follows the same session, live stream and component priority
        // as getQuestionListPage.
        return Single.fromCallable(
                () -> {
                    String url;
                    if (sessionId != null && sessionId > 0) {
                        url = String.format("v4/events/%1$s/components/%2$s%3$s/%4$s/question_and_answer/questions/waiting",
                                eventId, componentId, "/sessions", sessionId);
                    } else if (liveStreamId != null && liveStreamId > 0) {
                        url = String.format("v4/events/%1$s/components/%2$s%3$s/%4$s/question_and_answer/questions/waiting",
                                eventId, componentId, "/live_streams", liveStreamId);
                    } else {
                        url = String.format("v4/events/%1$s/components/%2$s/qa_item/question_and_answer/questions/waiting",
                                eventId, componentId);
                    }
                    return url;
                })
                .flatMap(url -> waitingQaListRequest(url))
                .flatMap(jsonApiQuestionList -> Single.just(Question.fromJsonApi(jsonApiQuestionList)));
    }

    @Override
    public Single<WebItem> getWebItem(final long eventId, final long componentId) {
        // The component's single web item is mapped and stored.
        return eventServiceSingle
                .flatMap(eventService -> eventService.getWebItem(eventId, componentId).singleOrError())
                .flatMap(response ->
                        RealmInteractorImpl.copyToRealmOrUpdateAsync(WebItem.fromJsonApi(response.get())));
    }

    @Subscribe
    protected synchronized void handleClearSessionEvent(ClearSessionEvent clearSessionEvent) {
        Logger.info(TAG, "handleClearSessionEvent() called with: clearSessionEvent = [" + clearSessionEvent + "]");
        // Only stops bus delivery to this instance; its Firebase subscriptions and watched ids
        // stay as they are.
        EVENT_BUS_MANAGER.unregister(this);
    }

    @Subscribe
    protected synchronized void handleRemoveChangeListenerEvent(
            RemoveChangeListenerEvent removeChangeListenerEvent) {
        Logger.info(TAG, "handleRemoveChangeListenerEvent() called with: removeChangeListenerEvent = [" + removeChangeListenerEvent + "]");
        // Both composites are disposed and set to null, which also stops the global event
        // listener.
        clearDisposableEventDependent();
        clearDisposableGlobalUpdate();
        // Clearing the claims lets willContinue accept each event and class again.
        clearEventIds();
    }

    @Override
    public synchronized Completable handleSessionReminders() {
        // Reschedules reminders for every attended session, with no component filter.
        return RealmInteractorImpl.getRealmInstance()
                .flatMapCompletable(this::handleSessionReminders);
    }

    @Override
    public Single<Boolean> hasCommunity(final Realm realm) {
        // query.count() needs no result list; a count of 1 or more means true.
        return getCommunityQuery(realm)
                .flatMap(query -> Single.just(query.count()))
                .map(count -> count > 0);
    }

    @Override
    public Single<Boolean> hasCurrentAndUpcomingEvent(final Realm realm) {
        // The same counting approach on the current and upcoming query.
        return getCurrentAndUpcomingEventQuery(realm)
                .flatMap(query -> Single.just(query.count()))
                .map(count -> count > 0);
    }

    @Override
    public Single<Boolean> hasPastEvent(final Realm realm) {
        // The same counting approach on the past query.
        return getPastEventQuery(realm)
                .flatMap(query -> Single.just(query.count()))
                .map(count -> count > 0);
    }

    @Override
    public Single<User> joinEvent(final Event event, String password) {
        // Join order: server call, return code check and attendee save, event added to my events,
        // then user saved to session and Realm.
        return eventServiceSingle
                .flatMap(eventService -> {
                    JoinEventRequest joinEventRequest = new JoinEventRequest();
                    joinEventRequest.setPassphrase(password);
                    return eventService.joinEvent(event.getId(), joinEventRequest).singleOrError();
                })
                .flatMap(this::joinEventResponse)
                .flatMap(user -> joinEventAttendee(event, user))
                .flatMap(jsonApiAttendee -> joinEventUser(jsonApiAttendee));
    }

    @Override
    public Single<Event> loadEventCompletely(final long eventId) {
        // Loads without adding the event to my events and without progress reporting.
        return loadEventCompletely(eventId, false);
    }

    @Override
    public Completable preCheckAccessCodeDialog() {
        // Completes when the server raises no error, and fails with OnPurposeException otherwise.
        return eventServiceSingle
                .flatMap(eventService -> eventService.preCheckAccessCodeDialog().singleOrError())
                .flatMapCompletable(response -> handleAccessAttemptResponse(response));
    }

    @Override
    public Completable preCheckEventCodeDialog(final long eventId) {
        // The same check as the access code dialog, for one event.
        return eventServiceSingle
                .flatMap(eventService -> eventService.preCheckEventCodeDialog(eventId).singleOrError())
                .flatMapCompletable(response -> handleAccessAttemptResponse(response));
    }

    @Override
    public synchronized Completable removeComponentMembers(final long componentId) {
        // Deletes the stored contents of one component according to its type, in one transaction;
        // the component row itself is kept.
        Logger.info(TAG, "removeComponentMembers() called with: componentId = [" + componentId + "]");
        // The component must still be stored, since its type decides what is deleted;
        // removeComponentWithItsMembers depends on this order.
        return RealmInteractorImpl.continueWithRealmTransaction(new OnAsyncSetter<Realm>() {
            @Override
            public void onObjectResult(Realm realm) {
                // A missing component only logs a warning, and the transaction completes without
                // deleting anything.
                Component component = RealmInteractorImpl.getRealmObjectById(realm, Component.class, componentId);
                if (component == null) {
                    Logger.warn(TAG, "removeComponentMembers: component is null with id: " + componentId);
                    return;
                }
                int componentType = component.getTypeId();
                long id = component.getId();
                // delete the locally stored items that belong to this component's type
                switch (componentType) {
                    case 1:
                        RealmResults<Description> realmDescriptions = getComponentItemsQuery(Description.class, realm, id).findAll();
                        if (ListUtils.isNotEmptyCollection(realmDescriptions))
                            RealmInteractorImpl.deleteCascade(realm, realmDescriptions);
                        return;
                    case 2:
                        // Tracks marked isNoTrack are kept while all other tracks of the session
                        // component are deleted.
                        RealmResults<Track> realmTracks = getComponentItemsQuery(Track.class, realm, id).equalTo("isNoTrack", false).findAll();
                        if (ListUtils.isNotEmptyCollection(realmTracks))
                            RealmInteractorImpl.deleteCascade(realm, realmTracks);
                        RealmResults<Session> realmSessions = getComponentItemsQuery(Session.class, realm, id).findAll();
                        if (ListUtils.isNotEmptyCollection(realmSessions))
                            RealmInteractorImpl.deleteCascade(realm, realmSessions);
                        // Reminders and attendee holders of this component are removed along with
                        // its sessions.
                        ReminderHelper.deleteRemindersByComponent(realm, id);
                        attendeeHolderInteractor.removeWholeComponentAttendeeHolders(realm, id);
                        return;
                    case 3:
                        // Attendee components delete every attendee, including the current user's
                        // row.
                        removeComponentAttendees(realm, id, true);
                        return;
                    case 4:
                        RealmResults<Announcement> realmAnnouncements = getComponentItemsQuery(Announcement.class, realm, id).findAll();
                        if (ListUtils.isNotEmptyCollection(realmAnnouncements))
                            RealmInteractorImpl.deleteCascade(realm, realmAnnouncements);
                        return;
                    case 5:
                        RealmResults<SocialAccount> realmSocialAccounts = getComponentItemsQuery(SocialAccount.class, realm, id).findAll();
                        if (ListUtils.isNotEmptyCollection(realmSocialAccounts))
                            RealmInteractorImpl.deleteCascade(realm, realmSocialAccounts);
                        return;
                    case 6:
                    case 8:
                    case 14:
                        // Item components of types 6, 8 and 14 delete their regular tracks and all
                        // items.
                        RealmResults<Track> productTracks = getComponentItemsQuery(Track.class, realm, id).equalTo("isNoTrack", false).findAll();
                        if (ListUtils.isNotEmptyCollection(productTracks))
                            RealmInteractorImpl.deleteCascade(realm, productTracks);
                        RealmResults<Item> realmItems = getComponentItemsQuery(Item.class, realm, id).findAll();
                        if (ListUtils.isNotEmptyCollection(realmItems))
                            RealmInteractorImpl.deleteCascade(realm, realmItems);
                        return;
                    case 7:
                        RealmResults<Post> realmPosts = getComponentItemsQuery(Post.class, realm, id).findAll();
                        if (ListUtils.isNotEmptyCollection(realmPosts))
                            RealmInteractorImpl.deleteCascade(realm, realmPosts);
                        // Wall components also drop the mini attendees that were stored with their
                        // posts.
                        List miniAttendeeList = AttendeeHelper.getComponentMiniAttendeeListFromRealm(realm, id);
                        if (ListUtils.isNotEmptyCollection(miniAttendeeList))
                            RealmInteractorImpl.deleteCascade(realm, miniAttendeeList);
                        return;
                    case 9:
                        RealmResults<WebItem> webItems = getComponentItemsQuery(WebItem.class, realm, id).findAll();
                        if (ListUtils.isNotEmptyCollection(webItems))
                            RealmInteractorImpl.deleteCascade(realm, webItems);
                        return;
                    case 10:
                        RealmResults<Map> realmMaps = getComponentItemsQuery(Map.class, realm, id).findAll();
                        if (ListUtils.isNotEmptyCollection(realmMaps))
                            RealmInteractorImpl.deleteCascade(realm, realmMaps);
                        return;
                    case 11:
                        RealmResults<Region> realmRegions = getComponentItemsQuery(Region.class, realm, id).findAll();
                        if (ListUtils.isNotEmptyCollection(realmRegions))
                            RealmInteractorImpl.deleteCascade(realm, realmRegions);
                        return;
                    case 13:
                        RealmResults<QrItem> realmQrItems = getComponentItemsQuery(QrItem.class, realm, id).findAll();
                        if (ListUtils.isNotEmptyCollection(realmQrItems))
                            RealmInteractorImpl.deleteCascade(realm, realmQrItems);
                        return;
                    case 15:
                        RealmResults<LiveStream> realmLiveStreams = getComponentItemsQuery(LiveStream.class, realm, id).findAll();
                        if (ListUtils.isNotEmptyCollection(realmLiveStreams))
                            RealmInteractorImpl.deleteCascade(realm, realmLiveStreams);
                        break;
                    default:
                        // Types without a case, for example 12, are logged and left as they are.
                        Logger.debug(TAG, "removeComponentMembers: componentType was not handled: " + componentType);
                }
            }
        });
    }

  public EventInteractorImpl(SessionManager sessionManager,
                             RealmInteractor realmInteractor,
                             Single<EventService> eventServiceSingle,
                             RealTimeManager realTimeManager,
                             CarbonReviewManager carbonReviewManager,
                             CarbonTelemetryListener telemetry,
                             AttendeeHolderInteractor attendeeHolderInteractor,
                             Single<AnnouncementGraphQlService> announcementGraphQlServiceSingle,
                             boolean isCurrentlyInForeground) {
    // Fields are assigned before the foreground block, because addGlobalChangeListeners uses
    // databaseReferenceRoot and the global composite.
    this.sessionManager = sessionManager;
    this.realmInteractor = realmInteractor;
    this.eventServiceSingle = eventServiceSingle;
    this.watchingEventIds = new HashMap<>();
    this.carbonReviewManager = carbonReviewManager;
    this.telemetry = telemetry;
    this.attendeeHolderInteractor = attendeeHolderInteractor;
    this.announcementGraphQlServiceSingle = announcementGraphQlServiceSingle;

    // The root reference is read once, and every path in this instance is built from it.
    this.databaseReferenceRoot = realTimeManager.getDatabaseReference();
    // Fresh composites are created here; clearing them later nulls them for good.
    compositeDisposableEventDependentUpdate = new CompositeDisposable();
    compositeDisposableGlobalUpdate = new CompositeDisposable();

    // Only foreground instances register on the bus and start listening for event list changes.
    if (isCurrentlyInForeground) {
      EVENT_BUS_MANAGER.register(this);
      addGlobalChangeListeners();
    }
  }

  @Override
  public synchronized Completable removeComponentWithItsMembers(long componentId) {
    Logger.log(TAG, "removeComponentWithItsMembers() called with: componentId = [" + componentId + "]");
    // Members are removed first, while the component still exists to give its type; the component
    // row is deleted afterwards.
    return removeComponentMembers(componentId)
        .andThen(RealmInteractorImpl.continueWithRealmTransaction(new OnAsyncSetter<Realm>() {
          @Override
          public void onObjectResult(final Realm realm) {
            // The component is looked up again because the first transaction may already be
            // closed.
            final Component component = RealmInteractorImpl.getRealmObjectById(realm, Component.class, componentId);
            if (component != null) {
              RealmInteractorImpl.deleteCascade(realm, component);
            }
          }
        }));
  }

  @Override
  public synchronized Completable removeEventCompletely(long eventId) {
    // Removal without progress reporting.
    return removeEventCompletely(eventId, null);
  }

  @Override
  public Single<List<Event>> search(String query, String type, int page) {
    // Only the events list of the response is emitted; nothing is stored.
    return eventServiceSingle.flatMap(service -> service.search(query, type, page).singleOrError())
        .flatMap(response -> Single.just(response.getEvents()));
  }

  @Override
  public Single<Event> searchWithAccessCode(String accessCode) {
    // Takes the first event of the response; an empty list makes get(0) throw, and the Single
    // fails.
    return eventServiceSingle.flatMap(service -> service.searchWithAccessCode(accessCode).singleOrError())
        .flatMap(response -> Single.just(response.getEvents().get(0)));
  }

  @Override
  public Completable sendAppReview(boolean positive, String feedback) {
    // The event id, trigger type and submit time all come from the review manager.
    return sendAppReview(positive, carbonReviewManager.getEventId(), feedback, carbonReviewManager.getTriggerType(),
        carbonReviewManager.getSubmitTime());
  }

  @Override
  public Single<WatcherResponse> sendStreamWatcher(String streamId, long eventId) {
    // Failures resolve to an empty WatcherResponse, so callers never see an error.
    return eventServiceSingle.flatMap(service -> service.sendStreamWatcher(new WatcherRequest(streamId, eventId)).singleOrError())
        .onErrorResumeNext(e -> onStreamWatcherError(e));
  }

  @Override
  public Single<PollResponse> submitPollAnswer(long eventId, long componentId, Long sessionId, Long liveStreamId,
                                               Long pollId, Long optionId) {
    // the poll belongs to a session, a live stream or directly to the component
    return eventServiceSingle.flatMap(service -> {
      if (sessionId != null && sessionId > 0L) {
        return service.voteSessionPoll(new VotePollRequest(optionId), eventId, componentId, sessionId, pollId).singleOrError();
      }
      if (liveStreamId != null && liveStreamId > 0L) {
        return service.voteLiveStreamPoll(new VotePollRequest(optionId), eventId, componentId, liveStreamId, pollId).singleOrError();
      }
      return service.voteComponentPoll(new VotePollRequest(optionId), eventId, componentId, pollId).singleOrError();
    });
  }

  @Override
  public synchronized Completable subscribeToEvent(long eventId) {
    Logger.log(TAG, "subscribeToEvent() called with: evenId = [" + eventId + "]");
    // The delayed path: listeners start after 2 seconds, and read markers are left as they are.
    return addEventDependentChangeListenersAsync(eventId, false).ignoreElement();
  }

  @Override
  public synchronized Completable unsubscribeFromEvent(long eventId) {
    Logger.log(TAG, "unsubscribeFromEvent() called with: eventId = [" + eventId + "]");
    // Nothing happens until the Completable is subscribed.
    return Completable.create(emitter -> performUnsubscribeFromEvent(eventId, emitter));
  }

  // <editor-fold desc="private methods">

  private synchronized <RealTimeT extends RealTime> Single<Boolean> doBadgeUpdate(final DatabaseReference databaseReferenceBadge,
                                                                                  final String realtimeCommonKeys,
                                                                                  final Class<RealTimeT> realTimeClass,
                                                                                  final OnAsyncGetter<Completable, RealTimeT> onAsyncGetter) {
    // Shared by all four badge keys: it reads the stored marker for the key, fetches newer entries
    // and runs the action for each.
    Logger.log(TAG, "doBadgeUpdate() called with: databaseReferenceBadge = [" + databaseReferenceBadge + "], realtimeCommonKeys = [" + realtimeCommonKeys + "], onAsyncGetter = [" + onAsyncGetter + "]");
    // Offline returns false without reading anything.
    if (!NetworkUtil.isNetworkAvailable()) return Single.just(false);
    final User user = getUser();
    // Without a user there is no marker to read, so the call fails.
    if (user == null) return Single.error(new NullPointerException("doBadgeUpdate: user is null"));
    final DatabaseReference databaseReferenceBadgeKey = databaseReferenceBadge.child(realtimeCommonKeys);
    // The marker is stored per key and user id, and later written by updateBadgeForTime under the
    // same badge reference and key.
    return RealTimeManager.getUserBoardFromLocal(databaseReferenceBadgeKey, user.getId())
        .flatMap(userBoard -> fetchBadgeSnapshot(databaseReferenceBadgeKey, userBoard))
        .flatMap(snapshot -> handleBadgeSnapshot(realTimeClass, onAsyncGetter, databaseReferenceBadge, realtimeCommonKeys, user, snapshot));
  }

  private synchronized Single<Boolean> executeBadgeUpdate(final DatabaseReference databaseReferenceBadge,
                                                          final String realtimeCommonKeys,
                                                          final OnAsyncSetter<EventProgress> eventProgressOnAsyncSetter) {
    Logger.log(TAG, "executeBadgeUpdate() called with: databaseReferenceBadge = [" + databaseReferenceBadge + "], realtimeCommonKeys = [" + realtimeCommonKeys + "]");
    Single<Boolean> trackSingle;
    // Each key has its own action; any other key leaves the result null.
    switch (realtimeCommonKeys) {
      case "track":
        trackSingle = doBadgeUpdate(databaseReferenceBadge, realtimeCommonKeys, TrackBadgeRealtime.class, new OnAsyncGetter<Completable, TrackBadgeRealtime>() {
          @Override
          public Completable onGet(final TrackBadgeRealtime trackRealtime) {
            return RealmInteractorImpl.continueWithRealmTransaction(new OnAsyncSetter<Realm>() {
              @Override
              public void onObjectResult(final Realm realm) {
                // The track is deleted first, so the component refresh below rebuilds its sessions
                // or items without it.
                final Track track = RealmInteractorImpl.getRealmObjectById(realm, Track.class, trackRealtime.getId());
                if (track != null) {
                  RealmInteractorImpl.deleteCascade(realm, track);
                }
              }
            }).andThen(Single.just(trackRealtime.getParentType())).flatMapCompletable(parentType -> {
              // Parent type 1 rebuilds the session component and 2 the item component; other
              // values only delete the track.
              long eventId = trackRealtime.getEventId();
              long componentId = trackRealtime.getComponentId();
              // parent type 1 refreshes sessions, 2 refreshes items
              return parentType == 1 ? refreshSessionComponent(eventId, componentId) :
                  parentType == 2 ? refreshItemComponent(eventId, componentId) :
                      Completable.complete();
            });
          }
        });
        break;

      case "announcement":
        // The announcement is deleted and then fetched again, so a removed announcement stays gone
        // if the fetch fails.
        trackSingle = doBadgeUpdate(databaseReferenceBadge, realtimeCommonKeys, new OnAsyncGetter<Completable, RealTime>() {
          @Override
          public Completable onGet(final RealTime realTime) {
            return RealmInteractorImpl.continueWithRealmTransaction(new OnAsyncSetter<Realm>() {
              @Override
              public void onObjectResult(final Realm realm) {
                final Announcement announcement = RealmInteractorImpl.getRealmObjectById(realm, Announcement.class, realTime.getId());
                if (announcement != null) {
                  RealmInteractorImpl.deleteCascade(realm, announcement);
                }
              }
            }).andThen(getAnnouncement(realTime.getEventId(), realTime.getComponentId(), realTime.getId()).ignoreElement());
          }
        });
        break;

      case "component":
        trackSingle = doBadgeUpdate(databaseReferenceBadge, realtimeCommonKeys, new OnAsyncGetter<Completable, RealTime>() {
          @Override
          public Completable onGet(final RealTime realTime) {
            // The component and its members are rebuilt from the network, and reminders are then
            // rescheduled for that component only.
            return removeComponentWithItsMembers(realTime.getId())
                .andThen(getEventDetail(realTime.getEventId()).flatMap(event -> getComponent(realTime.getEventId(), realTime.getId()).flatMap(component -> executeFetchingComponent(event, component))))
                .flatMapCompletable(component -> RealmInteractorImpl.getRealmInstance().flatMapCompletable(realm -> handleSessionReminders(realm, component.getId())));
          }
        });
        break;

      case "attendee":
        trackSingle = doBadgeUpdate(databaseReferenceBadge, realtimeCommonKeys, new OnAsyncGetter<Completable, RealTime>() {
          @Override
          public Completable onGet(final RealTime time) {
            // Only a change to the current user's own attendee triggers a full hard refresh of the
            // event.
            return RealmInteractorImpl.getRealmInstance().flatMap(realm -> {
              Logger.log(TAG, "subscribe: executeBadgeUpdate: starts");
              final Attendee attendee = AttendeeHelper.getAttendee(realm, time.getId());
              // The changed attendee must be stored locally and belong to the signed-in user.
              if (attendee != null && attendee.getUser().equals(getUser())) {
                Logger.log(TAG, "subscribe: executeBadgeUpdate: user equals");
                return Single.just(true);
              }
              return Single.just(false);
            }).flatMapCompletable(b -> b ? doHardRefresh(time.getEventId(), eventProgressOnAsyncSetter).ignoreElement() : Completable.complete());
          }
        });
        break;

      default:
        // An unknown key yields null, so callers pass only the four keys used in checkBadgeUpdate.
        trackSingle = null;
    }
    return trackSingle;
  }

  private Single<List<Item>> fetchAndPrepareItems(long eventId, long componentId, long trackId) {
    // The third value is the last-update timestamp for the difference URL; the component id
    // reaches handleItemListResponse as its id, and so reaches UpdateItemListEvent.
    return getWholeItemListJsonApi(eventId, componentId, trackId).flatMap(it -> handleItemListResponse(it, componentId));
  }

  /**
   * The component id goes on to UpdateSessionListEvent.
   */
  private Single<List<Session>> fetchAndPrepareSessions(long eventId, long componentId, long trackId) {
    // A positive trackId marks a difference load, and only then is every session flagged as
    // updated. A trackId of 0 or less leaves sessions unmarked.
    return getWholeSessionListJsonApi(eventId, componentId, trackId).flatMap(it -> handleSessionListResponse(it, componentId, trackId > 0));
  }

  private DatabaseReference getDatabaseReferenceEventDependentEventId(long eventId, @Nullable String... baseKeys) {
    // Prefix keys come first. For event 42 and prefix "v4", the result is v4/event_dependent/42.
    return getDatabaseReferenceEventDependent(baseKeys).child(String.valueOf(eventId));
  }

  private DatabaseReference getDatabaseReferenceEventDependentEventIdBadge(long eventId, String... baseKeys) {
    // Adds "badge" below the event node; checkBadgeUpdate reads one child key under it.
    return getDatabaseReferenceEventDependentEventId(eventId, baseKeys).child("badge");
  }

  private DatabaseReference getDatabaseReferenceRoot(@Nullable String... baseKeys) {
    // Each key is appended as a child in order, so ("a", "b") gives root/a/b.
    DatabaseReference databaseReferenceRoot = getDatabaseReferenceRoot();
    if (ListUtils.isNotEmptyArray(baseKeys))
      for (String key : baseKeys)
        databaseReferenceRoot = databaseReferenceRoot.child(key);
    return databaseReferenceRoot;
  }

  private DatabaseReference getDatabaseReferenceUserDependent(String... baseKeys) {
    DatabaseReference databaseReferenceRoot = getDatabaseReferenceRoot();
    if (ListUtils.isNotEmptyArray(baseKeys))
      for (String key : baseKeys)
        databaseReferenceRoot = databaseReferenceRoot.child(key);
    // user_dependent is added after any prefix keys.
    return databaseReferenceRoot.child("user_dependent");
  }

  private Single<List<Item>> handleItemListResponse(List<ItemJsonApi> fromRaw, long eventId) {
    // Mapped items are merged with local data before saving, so fields kept only in Realm are
    // preserved.
    return Single.just(Item.fromJsonApi(fromRaw))
        .flatMap(list -> Single.just(ListItemHelper.updateItemListFromRealm(list)))
        .flatMap(RealmInteractorImpl::copyToRealmOrUpdateAsync)
        .flatMap(realmItems -> {
          // The list event is posted only when something was saved and the id is positive, so -1
          // skips it.
          if (ListUtils.isNotEmptyCollection(realmItems) && eventId > 0) {
            postBusEvent(new UpdateItemListEvent(eventId));
          }
          return Single.just(realmItems);
        });
  }

  private Single<List<Session>> handleSessionListResponse(List<SessionJsonApi> fromRaw, long componentId, boolean isUpdated) {
    // The updated flag is set before the merge with local data, and only for difference loads.
    return Single.just(Session.fromJsonApi(fromRaw))
        .flatMap(list -> {
          // Every session in a difference load is flagged, because each one came back as changed.
          if (isUpdated) {
            for (Session session : list)
              session.setUpdated(true);
          }
          return Single.just(list);
        })
        .flatMap(list -> Single.just(SessionHelper.updateSessionListFromRealm(list)))
        .flatMap(RealmInteractorImpl::copyToRealmOrUpdateAsync)
        .flatMap(realmSessions -> {
          // As with items, -1 or an empty result posts no UpdateSessionListEvent.
          if (ListUtils.isNotEmptyCollection(realmSessions) && componentId > 0) {
            postBusEvent(new UpdateSessionListEvent(componentId));
          }
          return Single.just(realmSessions);
        });
  }

  // </editor-fold>

  // <editor-fold desc="getters">

  @Override
  public Single<PaginationHolder<List<Attendee>>> getAttendeeListPage(boolean fromCheckIn, long value, long eventId, String attendeeType) {
    // Forwards with no badge filter and -1 as the type, which means no sort parameter.
    return getAttendeeListPage(fromCheckIn, value, eventId, attendeeType, false, null, -1);
  }

  @Override
  public Single<RealmResults<Post>> getComponentPosts(Realm realm, long componentId, int memberId) {
    // -1L means no createdAt bound.
    return getComponentPosts(realm, componentId, memberId, -1L);
  }

  @Override
  public RealmQuery<Component> getComponentsQuery(Realm realm, long eventId, boolean isComponentUser) {
    // The boolean is matched against settings.isHidden, so false returns only visible components,
    // ordered by orderValue.
    return realm.where(Component.class).equalTo("eventId", eventId).equalTo("settings.isHidden", isComponentUser).sort("orderValue", Sort.ASCENDING);
  }

  @Override
  public DatabaseReference getDatabaseReferenceEventDependent(@Nullable String... baseKeys) {
    // Appends event_dependent after the optional prefix keys.
    return getDatabaseReferenceRoot(baseKeys).child("event_dependent");
  }

  @Override
  public Single<RealmResults<Announcement>> getEventAnnouncements(Realm realm, long eventId, boolean isBroadcasting) {
    // Reads the announcement components first, then collects their announcements on the same
    // Realm.
    return Single.<RealmResults<Component>>create(emitter -> emitEventAnnouncements(realm, eventId, isBroadcasting, emitter))
        .flatMap(results -> prepareEventAnnouncements(realm, eventId, results));
  }

  @Override
  public Single<RealmResults<Attendee>> getEventAttendees(Realm realm, long eventId, boolean sortByOrderValue) {
    // Results are live on the caller's Realm.
    return getEventAttendeesQuery(realm, eventId, sortByOrderValue).flatMap(query -> Single.just(query.findAll()));
  }

  @Override
  public Single<RealmQuery<Attendee>> getEventAttendeesQuery(Realm realm, long eventId, boolean sortByOrderValue) {
    // The boolean filters components by settings.isHidden before their attendees are collected.
    return Single.fromCallable(() -> createEventAttendeesQuery(realm, eventId, sortByOrderValue))
        .flatMap(results -> prepareEventAttendeesQuery(realm, results));
  }

  @Override
  public Single<RealmResults<Item>> getEventItems(Realm realm, long eventId, int trackId, boolean isTextOfItemSelected) {
    // The int picks which component type to collect items from.
    return Single.<RealmResults<Component>>create(emitter -> emitEventItems(realm, eventId, isTextOfItemSelected, trackId, emitter))
        .flatMap(results -> prepareEventItems(realm, results));
  }

  @Override
  public Single<RealmResults<Session>> getEventSessions(Realm realm, long eventId, boolean withoutDate) {
    // Session components (type 2) are collected first, then their sessions ordered by start time.
    return Single.<RealmResults<Component>>create(emitter -> emitEventSessions(realm, eventId, withoutDate, emitter))
        .flatMap(results -> prepareEventSessions(realm, results));
  }

  // </editor-fold>

    @Override
    public Single<List<Event>> getEvents(boolean useOfflineCache) {
        // Every page of the v4 event list is fetched, mapped, merged and saved; deprecated local
        // events are removed along the way.
        return getWholeEventListJsonApi()
                .flatMap(jsonApis -> Single.just(Event.fromJsonApi(jsonApis)))
                .flatMap(events -> Single.just(EventHelper.updateMidiEventListFromRealm(events)))
                .flatMap(events -> onEventListUpdated(events))
                .onErrorResumeNext(throwable -> {
                    // Offline: fall back to the events cached in Realm
                    if (useOfflineCache && OfflineErrorManager.isOfflineError(throwable)) {
                        // With the cache allowed and the error being an offline one, the stored
                        // events are copied out and returned.
                        Realm realm = Realm.getDefaultInstance();
                        try {
                            // getLastResult supplies the stored Event rows; the copy below lets
                            // the list outlive the Realm closed in finally.
                            RealmResults<Event> realmResults = RealmInteractorImpl.getLastResult(realm, Event.class);
                            if (ListUtils.isNotEmptyCollection(realmResults)) {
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
                    return Single.error(throwable);
                });
    }

    @Override
    public Single<ArrayList<Attendee>> getHolderAttendeesCopy(Realm realm, int userStateId, long currentUserId, long holderId) {
        // The three numbers are forwarded in order to getAttendeeHolder's type, event id and
        // component id.
        return Single.create(emitter -> emitHolderAttendeesCopy(realm, userStateId, currentUserId, holderId, emitter));
    }

    @Override
    public Single<PaginationHolder<List<Question>>> getQaList(long eventId, long filterHolderId
            , @Nullable Long page, @Nullable Long page_size, String filter) {
        // The arguments fill getQuestionListPage's slots in order: filter as the page postfix,
        // then component id, session id and live-stream id.
        return getQuestionListPage(filter, eventId, filterHolderId, page, page_size);
    }

    @Override
    public Single<Event> loadEventCompletely(long id, boolean addToMyEvents) {
        // Loads without progress reporting.
        return loadEventCompletely(id, addToMyEvents, null);
    }

    @Override
    public synchronized Completable removeEventCompletely(final long eventId,
                                                          OnAsyncSetter<EventProgress> eventProgressOnAsyncSetter) {
        // Removal order: every component with its members, then the wall interaction holders, the
        // event's mini attendees and finally the event row.
        Logger.debug(TAG, "removeEventCompletely() called with:" +
                " eventId = [" + eventId + "], eventProgressOnAsyncSetter = [" + eventProgressOnAsyncSetter + "]");

        //Загрузить список компонентов из БД
        return Single.create((SingleOnSubscribe<List<Component>>) emitter -> {
            // The components are read and copied out here so the removals can run after this Realm
            // is closed.
            Realm realm = Realm.getDefaultInstance();
            try {
                RealmResults<Component> realmResults = realm.where(Component.class)
                        .equalTo("eventId", eventId)
                        .findAll();
                if (ListUtils.isNotEmptyCollection(realmResults)) {
                    // Copies, not managed objects, are handed on, since the Realm closes before
                    // the removals run.
                    ArrayList<Component> componentList = RealmInteractorImpl.copyArrayListProperties(realm, realmResults);
                    if (ListUtils.isNotEmptyCollection(componentList)) {
                        emitter.onSuccess(componentList);
                        return;
                    }
                }
            } finally {
                if (realm != null) {
                    realm.close();
                }
            }
            // With no stored components, an empty list lets the chain move straight to deleting
            // the holders.
            emitter.onSuccess(new ArrayList<>());
        }).flatMapCompletable(componentList -> removeEventComponents(eventProgressOnAsyncSetter, componentList))
                .onErrorResumeNext(throwable -> onRemoveComponentsError(throwable))
                .concatWith(RealmInteractorImpl.continueWithRealmTransaction(new OnAsyncSetter<Realm>() {
            @Override
            public void onObjectResult(Realm realm) {
                // The three holder kinds share one id derived from the event id through
                // WallHelper.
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
        })).concatWith(RealmInteractorImpl.continueWithRealmTransaction(new OnAsyncSetter<Realm>() {
            @Override
            public void onObjectResult(Realm realm) {
                //Удалить пользователей мероприятия
                List eventUsers = AttendeeHelper.getMiniAttendeeListFromRealm(realm, "event", eventId);
                if (ListUtils.isNotEmptyCollection(eventUsers)) {
                    RealmInteractorImpl.deleteCascade(realm, eventUsers);
                }
            }
        })).concatWith(RealmInteractorImpl.continueWithRealmTransaction(new OnAsyncSetter<Realm>() {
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
     * Reads the marker for the hard_refresh node below the given reference and runs a hard refresh
     * when a newer entry exists.
     */
    private Single<Boolean> checkHardRefresh(long eventId, DatabaseReference reference,
                                             OnAsyncSetter<EventProgress> eventProgressOnAsyncSetter) {
        // Called with the root for the global check and with user_dependent/<userId> for the user
        // check.
        DatabaseReference hardRefreshReference = getEventDependentHardRefreshReference(reference, eventId);
        User user = getUser();
        if (user != null) {
            long userId = user.getId();
            // The same user id keys the stored marker and is passed on so the marker can be
            // updated after a refresh.
            return RealTimeManager.getUserBoardFromLocal(hardRefreshReference, userId)
                    .flatMap(previousHardRefreshTimestamp -> getHardRefreshSnapshot(hardRefreshReference,
                            previousHardRefreshTimestamp))
                    .flatMap(snapshot -> handleHardRefreshSnapshot(eventId, eventProgressOnAsyncSetter,
                            hardRefreshReference, userId, snapshot));
        }
        // Without a signed-in user, no check is made and the result is false.
        return Single.just(false);
    }

    @Override
    public Single<PaginationHolder<List<Attendee>>> getAttendeeListPage(boolean isConnections, long eventId, long nextAttendeeId
            , String filter, boolean allEvents, @Nullable List<Badge> badges, int connectionItems) {
        // Forwards with an empty string as the page endpoint, so the first page is requested with
        // its filters.
        return getAttendeeListPage(isConnections, "", eventId, nextAttendeeId
                , filter, allEvents, badges, connectionItems);
    }

    @Override
    public Single<RealmResults<Post>> getComponentPosts(Realm configuredRealm, final long holderId,
                                                        final int filter, long filterId) {
        // The two values limit and bound the query as described in emitComponentPosts.
        return Single.create(emitter -> emitComponentPosts(configuredRealm, holderId, filter, filterId, emitter));
    }

    @Override
    public Single<Event> loadEventCompletely(long id, OnAsyncSetter<EventProgress> eventProgressOnAsyncSetter) {
        // Loads without adding the event to my events.
        return loadEventCompletely(id, false, eventProgressOnAsyncSetter);
    }

    private Single<PaginationHolder<List<Attendee>>> getAttendeeListPage(boolean showOnlyConnected, String membershipStatus,
                                                                         long holderId, long filterId,
                                                                         String filter, boolean allEvents, @Nullable List<Badge> badges,
                                                                         int connectionsItems) {
        // Fetches one attendee page and turns it into a PaginationHolder after storing it in
        // holder type 1.
        return getAttendeeListJsonApi(membershipStatus, holderId, filter, allEvents, badges, connectionsItems)
                .flatMap(carbonDataJsonApi -> toAttendeePage(showOnlyConnected, filterId, carbonDataJsonApi));
    }

    @Override
    public synchronized Completable handleSessionReminders(Realm realm) {
        // Reschedules every attending reminder, with no component filter.
        return handleSessionReminders(realm, null);
    }

    @Override
    public Single<Event> loadEventCompletely(long eventId, boolean addToMyEvents, final OnAsyncSetter<EventProgress> eventProgressOnAsyncSetter
    ) {
        Logger.debug(TAG, "loadEventCompletely() called with:" +
                " id = [" + eventId + "], willBeAddedMyEvents = [" + addToMyEvents + "], " +
                "eventProgressOnAsyncSetter = [" + eventProgressOnAsyncSetter + "]");

        // The notification token update runs first, so a token failure stops the load before any
        // component is fetched.
        return CarbonAppInfoHelper.updateNotificationFcmToken()
                .andThen(getComponents(eventId))
                .flatMap(components -> loadEventWithComponents(eventProgressOnAsyncSetter, eventId, addToMyEvents,
                        components));
    }

    @Override
    public Single<RealmResults<Component>> getComponents(Realm configuredRealm, final long eventId) {
        // Components come back ordered by orderValue and filtered to the visible ones by
        // getComponentsQuery.
        return Single.create(emitter -> emitComponents(configuredRealm, eventId, emitter));
    }

    @Override
    public synchronized Completable handleSessionReminders(long sessionId) {
        // Reminders are limited to the sessions of the component whose id is given.
        return RealmInteractorImpl.getRealmInstance()
                .flatMapCompletable(realm -> handleSessionRemindersInRealm(sessionId, realm));
    }

    @Override
    public Completable sendAppReview(boolean goodFlag, String comment, String rating, long eventId) {
        // Sends -1 as the id, which emitReview treats as no event, and the current time in seconds
        // as the submit time.
        return sendAppReview(goodFlag, -1, comment, rating, DateHelper.currentTimeSeconds());
    }

    @Override
    public Single<RealmResults<RealmMyEvents>> getMyEvents(Realm realm) {
        // Returns stored RealmMyEvents results on the caller's Realm; there is no network call.
        return RealmInteractorImpl.fetchRealmResults(realm, RealmMyEvents.class);
    }

    @Override
    public Completable sendAppReview(boolean goodFlag, long reviewId, String comment, String rating, long sender) {
        // The review is built from the arguments, posted, and telemetry is recorded once the
        // server accepts it.
        return Single.<Review>create(emitter -> emitReview(goodFlag, reviewId, comment, rating, sender, emitter))
                .flatMap(review -> postReview(review))
                .flatMapCompletable(response -> onReviewSent(reviewId, goodFlag, comment, response));
    }

    @Override
    public Single<RealmResults<RealmFeaturedEvents>> getFeaturedEvents(Realm realm) {
        // Returns stored featured event snapshots on the caller's Realm; there is no network call.
        return RealmInteractorImpl.fetchRealmResults(realm, RealmFeaturedEvents.class);
    }

    @Override
    public synchronized Completable handleSessionReminders(Realm realm, @Nullable Long componentId) {
        // One Single per reminder to reschedule; together they decide whether there is anything to
        // wait for.
        List<Single<Boolean>> deferredReminderList = new ArrayList<>();

        // Only attending exchanges with a positive reminder time are copied out, so the loop does
        // not depend on live results.
        ArrayList<SessionExchange> sessionExchangeList = RealmInteractorImpl.copyArrayListProperties(realm,
                realm.where(SessionExchange.class)
                        .equalTo("isAttending", true)
                        .greaterThan("reminderTime", 0)
                        .findAll());
        for (SessionExchange sessionExchange : sessionExchangeList) {
            Session session = SessionHelper.getSession(realm, sessionExchange.getSessionId());
            // A null componentId matches every session; otherwise only sessions of that component
            // are rescheduled.
            if (session != null && (componentId == null || componentId == session.getComponentId())) {
                deferredReminderList.add(SessionHelper.handleSessionReminder(session, sessionExchange)
                        .toSingleDefault(true));
            }
        }

        if (ListUtils.isNotEmptyCollection(deferredReminderList)) {
            // zip waits for every reminder to finish and fails if any of them fails.
            return Single.zip(deferredReminderList, o -> true)
                    .ignoreElement();
        }
        // Nothing to reschedule completes at once; zip is not called with an empty list.
        return Completable.complete();
    }
}
