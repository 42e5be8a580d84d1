package com.zalviren.carbon.provider.network.interactor.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import com.zalviren.carbon.model.entity.Attendee;
import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.model.entity.Event;
import com.zalviren.carbon.model.entity.EventProgress;
import com.zalviren.carbon.model.entity.Item;
import com.zalviren.carbon.model.entity.Question;
import com.zalviren.carbon.model.entity.Review;
import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.model.entity.realtime.RealTime;
import com.zalviren.carbon.model.event.BadgeUpdateProgressEvent;
import com.zalviren.carbon.model.realm.RealmMyEvents;
import com.zalviren.carbon.model.request.QARequest;
import com.zalviren.carbon.model.request.ReviewRequest;
import com.zalviren.carbon.model.response.BaseResponse;
import com.zalviren.carbon.model.response.WatcherResponse;
import com.zalviren.carbon.provider.helper.CarbonAppInfoHelper;
import com.zalviren.carbon.provider.helper.ChatHelper;
import com.zalviren.carbon.provider.manager.realm.RealmInteractor;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.manager.realtimedatabase.RealTimeManager;
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener;
import com.zalviren.carbon.provider.network.interactor.attendeeholder.AttendeeHolderInteractor;
import com.zalviren.carbon.provider.network.service.EventService;
import com.zalviren.carbon.view.home.HomeActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.drarerex.frame.provider.event.EventBusManager;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.utils.ListUtils;
import com.drarerex.frame.provider.utils.NetworkUtil;
import com.drarerex.frame.provider.widget.OnAsyncGetter;
import com.drarerex.frame.provider.widget.OnAsyncSetter;
import com.drarerex.frame.view.base.BasePresenterImpl;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Loads, refreshes and removes events and their components, keeps per-user read markers in the
 * realtime database, and reports fetch progress.
 */
public class EventInteractorImpl implements EventInteractor {

    private static final EventBusManager EVENT_BUS_MANAGER = BasePresenterImpl.getEventBusManager();
    protected final String TAG = getClass().getSimpleName();
    private final RealmInteractor realmInteractor;
    private final Single<EventService> eventServiceSingle;
    private final CarbonTelemetryListener telemetry;
    /**
     * Event ids already being watched, keyed by class; guarded by the synchronized methods that
     * read and write it.
     */
    private final HashMap<Class<?>, Set<Long>> watchingEventIds;
    private final DatabaseReference databaseReferenceRoot;

    private final AttendeeHolderInteractor attendeeHolderInteractor;

    private SingleSource fetchBadgeUpdateForBoard(OnAsyncGetter getter, DatabaseReference reference, String board, User user, RealTime time) throws Exception {
        // Progress is announced on the event bus before the update starts.
        postBusEvent(new BadgeUpdateProgressEvent());
        return ((Completable) getter.onGet(time)).andThen(Single.just(Boolean.TRUE)).v(e -> handleBadgeUpdateError(e)).k(updated -> {
            // The local board marker is written only after a successful update with a known time;
            // user must then be non-null.
            if (updated && time != null) {
                long lastUpdatedAt = time.getLastUpdatedAt();
                RealTimeManager.setUserBoardToLocal(reference.child(board), lastUpdatedAt, user.getId());
            }
        });
    }

    private void listenHardRefreshOnce(DatabaseReference reference, Long lastUpdated, SingleEmitter emitter) throws Exception {
        // lastUpdated must be non-null; unboxing a null Long throws NullPointerException.
        reference.child("set").child("single_item").g("last_updated_at").k(lastUpdated.longValue() + 1.0).c(new ValueEventListener() {
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                DatabaseException exception = error.toException();
                Logger.e(EventInteractorImpl.this.TAG, "checkHardRefresh onCancelled: ", exception);
                // The disposed check keeps a late callback from emitting into a stream that is no
                // longer subscribed.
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

    private SingleSource checkHardRefreshWithObject(long eventId, OnAsyncSetter setter, DatabaseReference reference, long userId, RealTime time) throws Exception {
        Logger.d(TAG, "checkHardRefresh: getObject: " + time);
        return doHardRefresh(eventId, setter).n(refreshed -> Single.create(emitter -> {
            // time must be non-null when refreshed is true. The flag is emitted whether or not
            // anything was refreshed.
            if (refreshed) {
                long lastUpdatedAt = time.getLastUpdatedAt();
                RealTimeManager.setUserBoardToLocal(reference, lastUpdatedAt, userId);
            }
            emitter.onSuccess(refreshed);
        }));
    }

    private CompletableSource loadUserForEvent(User user, User user1) throws Exception {
        return realmInteractor.loadUser(user);
    }

    /**
     * Logs the failure and yields the component itself in place of an error.
     */
    private SingleSource fallbackToComponent(Component component, Throwable e) throws Exception {
        Logger.e(TAG, "apply: component id: " + component.getId(), e);
        return Single.just(component);
    }

    private SingleSource executeComponentsFetch(OnAsyncSetter eventProgressOnAsyncSetter, boolean withMyEvents, List list, Event event) throws Exception {
        if (eventProgressOnAsyncSetter != null) {
            eventProgressOnAsyncSetter.onObjectResult(new EventProgress(100, 3));
        }
        if (withMyEvents) {
            addMyEvents(event);
        }
        sortComponentListForFetchingOrder(list);
        List fetches = new ArrayList<>();
        int size = list.size();
        int i = 0;
        int index = 0;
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
                weight = 2;
            }
            totalWeight += weight;
            // Copied into a fresh local because the lambda may only capture effectively final
            // variables, and weight is reassigned every pass.
            int finalWeight = weight;
            fetches.add(executeFetchingComponent(event, component).z(Schedulers.d()).v(e -> fallbackToComponent(component, e)).t(component1 -> finalWeight));
            index++;
        }
        if (eventProgressOnAsyncSetter != null && ListUtils.isNotEmptyCollection(fetches)) {
            // A one-element array, because the anonymous consumers below cannot reassign a
            // captured local but can change an array slot.
            int[] progress = {totalWeight};
            int fetchCount = fetches.size();
            for (; i < fetchCount; i++) {
                int total = totalWeight;
                // Each fetch carries its weight as the increment; accept subtracts it from the
                // shared remaining count and reports total minus remaining as done. Example:
                // weights 2, 1, 1 give total 4; after the weight-2 fetch, remaining is 2 and
                // progress is EventProgress(event, 4, 2).
                fetches.set(i, ((Single) fetches.get(i)).k(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        Logger.d(EventInteractorImpl.this.TAG, "accept() called with increment = [" + integer + "]");
                        synchronized (this) {
                            int remaining = progress[0] - integer.intValue();
                            progress[0] = remaining;
                            OnAsyncSetter setter = eventProgressOnAsyncSetter;
                            Event event1 = event;
                            int done = total - remaining;
                            setter.onObjectResult(new EventProgress(event1, total, done));
                            return;
                        }
                    }
                }));
            }
        }
        // The zipped value is only a signal that every fetch has finished; the event itself is
        // reloaded from Realm afterwards.
        return Single.zip(fetches, results -> results[0]).n(o -> Single.create(emitter1 -> {
            try (Realm defaultInstance = Realm.getDefaultInstance()) {
                defaultInstance.executeTransaction(realm -> {
                    Event realmObjectById = RealmInteractorImpl.getRealmObjectById(realm, Event.class, event.getId());
                    if (realmObjectById != null) {
                        realmObjectById.setSuccessfullyLoaded(true);
                        RealmMyEvents lastObject = RealmInteractorImpl.getLastObject(realm, RealmMyEvents.class);
                        if (lastObject != null) {
                            List<Event> events = lastObject.getEvents();
                            // The event is appended only to a non-empty stored list that lacks it;
                            // an empty or missing list stays untouched.
                            if (ListUtils.isNotEmptyCollection(events) && !events.contains(realmObjectById)) {
                                events.add(realmObjectById);
                                RealmInteractorImpl.copyToRealmOrUpdateSync(lastObject);
                            }
                        }
                        Event loadedEvent = RealmInteractorImpl.copyObjectProperties(realm, realmObjectById);
                        if (loadedEvent != null) {
                            emitter1.onSuccess(loadedEvent);
                            return;
                        }
                    }
                    // Reached when the event is not in Realm or its copy comes back null.
                    emitter1.onError(new NullPointerException("Event is null"));
                });
            }
        }));
    }

    private void markReadAtFirst(long eventId, DatabaseReference reference, SingleEmitter emitter) throws Exception {
        // The boards are marked as read before the reference is emitted.
        setReadAtFirst(eventId);
        emitter.onSuccess(reference);
    }

    private SingleSource addEventAndChangeListeners(Event event) throws Exception {
        return addEventDependentChangeListenersAsync(event.getId(), true).t(result -> event);
    }

    private CompletableSource handleRemindersForRealm(Realm realm) throws Exception {
        return handleSessionReminders(realm, null);
    }

    private SingleSource delayThenHandleReminders(Event event1) throws Exception {
        // Reminders are handled only after a 500 ms timer on the Android main thread, and the same
        // event is then emitted.
        return Completable.timer(500L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).andThen(RealmInteractorImpl.getRealmInstance()).flatMapCompletable(realm -> handleRemindersForRealm(realm)).andThen(Single.just(event1));
    }

    private CompletableSource removeComponentsOfEvent(OnAsyncSetter setter, List list) throws Exception {
        if (ListUtils.isNotEmptyCollection(list)) {
            List removals = new ArrayList<>();
            int i = 0;
            int size = list.size();
            while (i < size) {
                Component component = (Component) list.get(i);
                // i is incremented before it is captured, so removals yield 1-based positions;
                // with three components, reportRemovalProgress receives total 3 and the values 1,
                // 2 and 3.
                i++;
                removals.add(removeComponentWithItsMembers(component.getId()).onErrorResumeNext(e -> recoverFromRemoveError(e)).toSingleDefault(Integer.valueOf(i)));
            }
            if (ListUtils.isNotEmptyCollection(removals)) {
                int total = removals.size();
                return Single.d(removals).i(integer -> reportRemovalProgress(total, setter, integer)).u().r();
            }
        }
        return Completable.complete();
    }

    private CompletableSource handleRemoveEventError(Throwable e) throws Exception {
        Logger.e(TAG, "removeEventCompletely apply: ", e);
        // A NoSuchElementException counts as completion; any other error is passed on.
        if (e instanceof NoSuchElementException) {
            return Completable.complete();
        }
        return Completable.error(e);
    }

    private void buildAndEmitReview(boolean positive, long eventId, String feedback, String triggerType, long submitTime, SingleEmitter emitter) throws Exception {
        Review review = new Review(positive);
        // -1 means no event, so the review then carries no event id.
        if (eventId != -1L) {
            review.setEventId(eventId);
        }
        // getUser() must return a user here, or building the review throws.
        review.setUserId(getUser().getId());
        review.setFeedback(feedback);
        review.setTriggerType(triggerType);
        review.setSubmitTime(submitTime);
        emitter.onSuccess(review);
    }

    private SingleSource sendReviewRequest(Review review) throws Exception {
        return eventServiceSingle.n(service -> service.sendAppReview(new ReviewRequest(review), CarbonAppInfoHelper.getAppId()).I());
    }

    private CompletableSource trackAppRateResponse(long eventId, boolean positive, String triggerType, BaseResponse response) throws Exception {
        // The response body is not read; only the rating is tracked.
        telemetry.trackAppRate(eventId, positive, triggerType);
        return Completable.complete();
    }

    private SingleSource recoverWatcherError(Throwable e) throws Exception {
        Logger.e(TAG, "sendStreamWatcher: ", e);
        // An empty WatcherResponse is returned, so the caller sees a result instead of the logged
        // error.
        return Single.just(new WatcherResponse());
    }

    private void unsubscribeEventCleanup(long eventId, CompletableEmitter emitter) throws Exception {
        // References are detached and disposables cleared before the event id is forgotten and
        // completion is signalled.
        RealTimeManager.removeChildEventDependentReferences(eventId);
        clearDisposableEventDependent();
        clearEventId(eventId);
        emitter.onComplete();
    }

    private Single<List<Item>> loadItemComponentCompletely(long eventId, long componentId) {
        return getUserSpecificItemExchangeList(eventId, componentId).e(getItems(eventId, componentId));
    }

    private Single<List<Session>> loadSessionComponentCompletely(long eventId, long componentId) {
        return getUserSpecificSessionExchangeList(eventId, componentId).e(getSessions(eventId, componentId));
    }

    private static void postBusEvent(Object o) {
        EVENT_BUS_MANAGER.post(o);
    }

    private Completable refreshItemComponent(long eventId, long componentId) {
        return RealmInteractorImpl.continueWithRealmTransaction(new OnAsyncSetter<Realm>() {
            @Override
            public void onObjectResult(Realm realm) {
                // Stored items of the component are deleted in a transaction before they are
                // fetched again.
                RealmInteractorImpl.deleteCascade(realm, EventInteractorImpl.this.getComponentItemsQuery(Item.class, realm, componentId).findAll());
            }
        }).c(loadItemComponentCompletely(eventId, componentId).r());
    }

    private Completable refreshSessionComponent(long eventId, long componentId) {
        return RealmInteractorImpl.continueWithRealmTransaction(new OnAsyncSetter<Realm>() {
            @Override
            public void onObjectResult(Realm realm) {
                // Stored sessions of the component are deleted in a transaction before they are
                // fetched again.
                RealmInteractorImpl.deleteCascade(realm, EventInteractorImpl.this.getComponentItemsQuery(Session.class, realm, componentId).findAll());
            }
        }).c(loadSessionComponentCompletely(eventId, componentId).r());
    }

    private synchronized void removeComponentAttendees(Realm realm, long componentId, boolean includeMyself) {
        // Attendee holders of the component are removed before the attendee rows themselves.
        attendeeHolderInteractor.removeWholeComponentAttendeeHolders(realm, componentId);
        RealmQuery componentItemsQuery = getComponentItemsQuery(Attendee.class, realm, componentId);
        // With includeMyself false, the current user's own attendee row is kept and getUser() must
        // be non-null.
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

    /**
     * Works through the interactor held by the HomeActivity component, not through this instance,
     * so that component must already exist.
     */
    public static synchronized Completable removeComponentWithItsMembersGlobal(long componentId) {
        return HomeActivity.getHomeControllerComponent().eventInteractor().removeComponentWithItsMembers(componentId);
    }

    /**
     * Same as above: the HomeActivity component must exist.
     */
    public static synchronized Completable removeEventCompletelyGlobal(long eventId) {
        return HomeActivity.getHomeControllerComponent().eventInteractor().removeEventCompletely(eventId);
    }

    /**
     * Always leaves a set, possibly empty, stored for the class.
     */
    private synchronized <T> void removeEventId(long eventId, Class<T> clazz) {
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
        // Without a user, nothing is marked.
        if (user != null) {
            long id = user.getId();
            // One past the chat clock, so the stored marker is later than any update stamped at
            // this moment and every listed board counts as read.
            long nowForChat = ChatHelper.getNowForChat() + 1;
            DatabaseReference databaseReferenceEventDependentEventId = getDatabaseReferenceEventDependentEventId(eventId);
            String[] boards = {"session_rating", "session_detail", "track", "region", "component", "attendee", "description", "social_account", "web_item", "map", "announcement", "live_stream"};
            int i = 0;
            // Each loop bound must equal its array's length: a shorter bound skips boards, and a
            // longer one throws ArrayIndexOutOfBoundsException.
            for (int i1 = 0; i1 < 12; i1++) {
                RealTimeManager.setUserBoardToLocal(databaseReferenceEventDependentEventId.child(boards[i1]), nowForChat, id);
            }
            DatabaseReference databaseReferenceEventDependentEventId1 = getDatabaseReferenceEventDependentEventId(eventId, "v4");
            String[] v4Boards = {"post", "post_comment", "comment", "post_like", "session", "session_join", "item"};
            for (int i1 = 0; i1 < 7; i1++) {
                RealTimeManager.setUserBoardToLocal(databaseReferenceEventDependentEventId1.child(v4Boards[i1]), nowForChat, id);
            }
            DatabaseReference databaseReferenceEventDependentEventIdBadge = getDatabaseReferenceEventDependentEventIdBadge(eventId);
            String[] badgeBoards = {"announcement", "component", "attendee"};
            for (int i1 = 0; i1 < 3; i1++) {
                RealTimeManager.setUserBoardToLocal(databaseReferenceEventDependentEventIdBadge.child(badgeBoards[i1]), nowForChat, id);
            }
            DatabaseReference databaseReferenceEventDependentEventIdBadge1 = getDatabaseReferenceEventDependentEventIdBadge(eventId, "v4");
            String[] v4BadgeBoards = {"track"};
            while (i < 1) {
                RealTimeManager.setUserBoardToLocal(databaseReferenceEventDependentEventIdBadge1.child(v4BadgeBoards[i]), nowForChat, id);
                i++;
            }
            // The hard-refresh marker is written twice, once under the root and once under this
            // user's node.
            RealTimeManager.setUserBoardToLocal(getEventDependentHardRefreshReference(this.databaseReferenceRoot, eventId), nowForChat, id);
            RealTimeManager.setUserBoardToLocal(getEventDependentHardRefreshReference(getDatabaseReferenceUserDependent().child(String.valueOf(id)), eventId), nowForChat, id);
        }
    }

    private void sortComponentListForFetchingOrder(List<Component> list) {
        if (ListUtils.isNotEmptyCollection(list)) {
            // Type-3 components sort before all others, and ties go by ascending id. Example: (id
            // 7, type 1), (id 2, type 3), (id 5, type 3), (id 1, type 2) sort to ids 2, 5, 1, 7.
            // The caller's list is reordered in place.
            Collections.sort(list, (component, component1) -> {
                if (3 == component.getTypeId() && 3 != component1.getTypeId()) {
                    return -1;
                }
                if (3 == component1.getTypeId() && 3 != component.getTypeId()) {
                    return 1;
                }
                return Long.compare(component.getId(), component1.getId());
            });
        }
    }

    /**
     * Returns true and registers the event only the first time an id is seen for a class; repeated
     * calls return false until removeEventId drops the id. Synchronized with removeEventId because
     * both read and write watchingEventIds.
     */
    private synchronized <T> boolean willContinue(long eventId, Class<T> clazz) {
        Set<Long> set = this.watchingEventIds.get(clazz);
        if (set == null) {
            set = new HashSet<>();
        }
        if (set.contains(eventId)) {
            return false;
        }
        set.add(eventId);
        this.watchingEventIds.put(clazz, set);
        return true;
    }

    @Override
    public Single<Question> askQuestion(String questionText, boolean anonymous, long eventId, long componentId, @Nullable Long sessionId, @Nullable Long liveStreamId) {
        return this.eventServiceSingle.n(service -> {
            QARequest request = new QARequest(questionText, anonymous);
            // A positive session id wins over a live-stream id; with neither, the question goes to
            // the component.
            if (sessionId != null && sessionId.longValue() > 0) {
                return service.postSessionQAJsonApi(eventId, componentId, sessionId.longValue(), request).I();
            }
            if (liveStreamId != null && liveStreamId.longValue() > 0) {
                return service.postLiveStreamQAJsonApi(eventId, componentId, liveStreamId.longValue(), request).I();
            }
            return service.postComponentQAJsonApi(eventId, componentId, request).I();
        }).n(document -> {
            Question question = Question.fromJsonApi(document.get());
            // A response without a question fails the Single instead of emitting null.
            if (question == null) {
                throw new RuntimeException("Question in the response is null");
            }
            return Single.just(question);
        });
    }

    @Override
    public Single<String> checkAppVersion() {
        return this.eventServiceSingle.n(service -> service.checkAppVersion(CarbonAppInfoHelper.getAppId()).I()).n(response -> parseAppVersion(response)).v(e -> recoverAppVersionError(e));
    }

    @Override
    public synchronized Single<Pair<Boolean, Event>> checkBadgeUpdate(long eventId, OnAsyncSetter<EventProgress> setter) {
        Logger.d(this.TAG, "checkBadgeUpdate() called with: eventId = [" + eventId + "], eventProgressOnAsyncSetter = [" + setter + "]");
        // Offline, the result is (false, null) at once, and no database reference is touched.
        if (!NetworkUtil.isNetworkAvailable()) {
            return Single.just(new Pair<>(Boolean.FALSE, null));
        }
        List list = new ArrayList<>();
        DatabaseReference databaseReferenceEventDependentEventIdBadge = getDatabaseReferenceEventDependentEventIdBadge(eventId);
        list.add(executeBadgeUpdate(getDatabaseReferenceEventDependentEventIdBadge(eventId, "v4"), "track"));
        list.add(executeBadgeUpdate(databaseReferenceEventDependentEventIdBadge, "announcement"));
        list.add(executeBadgeUpdate(databaseReferenceEventDependentEventIdBadge, "component"));
        // Only the attendee board receives the progress setter.
        list.add(executeBadgeUpdate(databaseReferenceEventDependentEventIdBadge, "attendee", setter));
        int[] completedCount = new int[1];
        Arrays.fill(completedCount, 0);
        // One flag per board, shared with updateBadgeCounts and finishBadgeUpdate; four boards
        // give four flags.
        boolean[] completedFlags = new boolean[list.size()];
        Arrays.fill(completedFlags, false);
        return Single.d(list).i(result -> updateBadgeCounts(completedFlags, completedCount, result)).u().n(result -> finishBadgeUpdate(completedFlags, eventId, result));
    }

}
