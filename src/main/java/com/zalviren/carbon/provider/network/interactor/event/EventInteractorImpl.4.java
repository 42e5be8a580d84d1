package com.zalviren.carbon.provider.network.interactor.event;
import androidx.core.util.Pair;
import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.Announcement;
import com.zalviren.carbon.model.entity.Attendee;
import com.zalviren.carbon.model.entity.Badge;
import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.model.entity.Event;
import com.zalviren.carbon.model.entity.EventLocation;
import com.zalviren.carbon.model.entity.Item;
import com.zalviren.carbon.model.entity.LiveStream;
import com.zalviren.carbon.model.entity.Map;
import com.zalviren.carbon.model.entity.Post;
import com.zalviren.carbon.model.entity.Region;
import com.zalviren.carbon.model.entity.SocialAccount;
import com.zalviren.carbon.model.entity.Track;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.model.entity.Version;
import com.zalviren.carbon.model.entity.WebItem;
import com.zalviren.carbon.model.entity.jsonapi.PaginationHolder;
import com.zalviren.carbon.model.entity.realtime.RealTime;
import com.zalviren.carbon.model.realm.RealmMyEvents;
import com.zalviren.carbon.model.response.CarbonArrayDocument;
import com.zalviren.carbon.model.response.VersionCheckResponse;
import com.zalviren.carbon.provider.helper.AttendeeHelper;
import com.zalviren.carbon.provider.manager.error.InternalServerErrorManager;
import com.zalviren.carbon.provider.manager.realm.RealmInteractor;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.manager.realtimedatabase.RealTimeManager;
import com.zalviren.carbon.provider.network.service.EventService;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.drarerex.frame.provider.helper.AppInfoHelper;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.helper.ResourceHelper;
import com.drarerex.frame.provider.manager.OfflineErrorManager;
import com.drarerex.frame.provider.utils.DateHelper;
import com.drarerex.frame.provider.utils.ListUtils;
import com.drarerex.frame.provider.utils.StringJoinerFrame;
import com.drarerex.frame.provider.utils.TextUtilsFrame;
import com.drarerex.frame.provider.utils.exception.OnPurposeException;
import com.drarerex.frame.provider.widget.OnAsyncGetter;
import com.drarerex.frame.provider.widget.OnAsyncSetter;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleSource;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

public class EventInteractorImpl implements EventInteractor {

    protected final String TAG = getClass().getSimpleName();

    private final RealmInteractor realmInteractor;

    private CompletableSource addChangeListenersFromReference(long eventId, boolean allowImpatientReferenceLoading
            , DatabaseReference databaseReferenceEvent) throws Exception {
        return Single.d(initChangeListenerList(eventId, allowImpatientReferenceLoading))
                .u()
                .r();
    }

    /**
     * Only NoSuchElementException avoids Completable.error; every other throwable is re-raised
     * unchanged.
     */
    private CompletableSource handleChangeListenerError(Throwable t) throws Exception {
        Logger.e(TAG, "addEventDependentChangeListenersAsync apply: ", t);

        if (t instanceof NoSuchElementException) {
            return Completable.f();
        } else {
            return Completable.error(t);
        }
    }

    /**
     * The child key is the decimal event id, so event 42 maps to child "42".
     */
    private void emitEventReference(long eventId, SingleEmitter<DatabaseReference> emitter) throws Exception {
        emitter.onSuccess(getDatabaseReferenceEventDependent().child(String.valueOf(eventId)));
    }

    /**
     * Without impatient loading, the same reference is emitted only after a fixed 2 second timer.
     * Otherwise emitReferenceNow decides at once.
     */
    private SingleSource delayOrEmitReference(boolean allowImpatientReferenceLoading, long eventId, DatabaseReference databaseReference) throws Exception {
        return allowImpatientReferenceLoading ? Single.create(emitter -> emitReferenceNow(eventId, databaseReference, emitter)) : Completable.timer(2L, TimeUnit.SECONDS, Schedulers.a()).andThen(Single.just(databaseReference));
    }

    /**
     * Same split as handleChangeListenerError: only NoSuchElementException avoids
     * Completable.error.
     */
    private CompletableSource handleGlobalListenerError(Throwable t) throws Exception {
        Logger.e(TAG, "addGlobalChangeListeners apply: ", t);

        if (t instanceof NoSuchElementException) {
            return Completable.f();
        } else {
            return Completable.error(t);
        }
    }

    private Boolean willContinueFor(long eventId, Class inputClass) throws Exception {
        return willContinue(eventId, inputClass);
    }

    /**
     * When willContinue is false, a listener for this event and class is already registered, so
     * completable is never subscribed. The caller still gets true either way.
     */
    private SingleSource addSingleListWhenNew(Completable completable, long eventId, Class inputClass, Boolean willContinue) throws Exception {
        if (willContinue) {
            return completable
                    .q(throwable -> this.completableErrorFallback(eventId, inputClass, throwable))
                    .toSingleDefault(true);
        } else {
            Logger.d(TAG, "addSingleList: change listener ALREADY ADDED to eventId: " + eventId + " inputClass: " + inputClass);
            return Single.just(true);
        }
    }

    private SingleSource extractPlayStoreUrl(VersionCheckResponse data) throws Exception {
        // Stays empty when the response has no version, in development builds, or when either
        // version string is empty.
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

        return Single.just(playStoreUrl);
    }

    private SingleSource handleVersionCheckError(Throwable throwable) throws Exception {
        Logger.e(TAG, "checkAppVersion: apply: ", throwable);

        // Offline and server errors resolve to the same empty string as "no newer version", so the
        // caller cannot tell them apart. Any other throwable fails the Single.
        return OfflineErrorManager.isOfflineError(throwable) || InternalServerErrorManager.checkIfServerError(throwable) ?
                Single.just("")
                :
                Single.error(throwable);
    }

    /**
     * index[0] is a cursor shared by every badge check, so the write and the increment happen
     * together under the lock. Each result then takes its own slot, in completion order rather
     * than source order. successList must have at least as many slots as there are results, or the
     * increment runs past its end.
     */
    private void recordBadgeFlag(boolean[] successList, int[] index, Boolean value) throws Exception {
        synchronized (EventInteractorImpl.this) {
            successList[index[0]] = value;
            index[0]++;
        }
    }

    /**
     * A single true flag is enough to fetch the event detail once. An all-false or empty array
     * gives Pair(false, null) without a network call.
     */
    private SingleSource fetchEventIfBadgeChanged(boolean[] successList, long eventId, Boolean lastResult) throws Exception {
        boolean fetchNew = false;
        for (boolean success : successList) {
            if (success) {
                fetchNew = true;
                break;
            }
        }

        Logger.log(TAG, "checkBadgeUpdate: fetchNew: " + fetchNew);
        return !fetchNew ?
                Single.just(new Pair<>(false, null))
                :
                this.getEventDetail(eventId)
                        .n(this::handleEventForBadge);
    }

    /**
     * The user-dependent node is checked only when the event-level check found no hard refresh.
     * Without a user, the false result passes through unchanged.
     */
    private SingleSource checkHardRefreshForUser(long eventId, OnAsyncSetter progressSetter, Boolean hasHardRefresh) throws Exception {
        if (!hasHardRefresh) {
            User user = getUser();
            if (user != null) {
                String userId = String.valueOf(user.getId());
                return checkHardRefresh(eventId, getDatabaseReferenceUserDependent().child(userId), progressSetter);
            }
        }

        return Single.just(hasHardRefresh);
    }

    private SingleSource fetchReferenceSnapshot(DatabaseReference databaseReference, Long lastHardRefreshTime) throws Exception {
        return Single.create(emitter -> emitHardRefreshReference(databaseReference, lastHardRefreshTime, emitter));
    }

    /**
     * Only the last child the snapshot yields is compared against lastHardRefreshTime. An empty
     * snapshot means no hard refresh.
     */
    private SingleSource handleSnapshotForHardRefresh(long eventId, OnAsyncSetter progressSetter, DatabaseReference databaseReference, long lastHardRefreshTime, DataSnapshot dataSnapshot) throws Exception {
        if (dataSnapshot.getChildrenCount() > 0) {
            DataSnapshot lastChild = null;
            for (DataSnapshot child : dataSnapshot.getChildren()) {
                lastChild = child;
            }
            return RealTimeManager.getObject(lastChild, RealTime.class)
                    .n(realTime -> handleHardRefreshTime(eventId, progressSetter, databaseReference, lastHardRefreshTime, realTime));
        } else {
            return Single.just(false);
        }
    }

    /**
     * Stored events missing from the last RealmMyEvents list get a removal Completable. If there
     * is no RealmMyEvents object or its list is empty, every stored event gets one. The list is
     * only emitted here, not subscribed, and it is empty when nothing is stored.
     */
    private void removeDeprecatedEventsSync(SingleEmitter<List<Completable>> emitter) throws Exception {
        List<Completable> completableList = new ArrayList<>();
        try (Realm realm = Realm.getDefaultInstance()) {
            RealmResults<Event> realmList = realm.where(Event.class).findAll();
            if (ListUtils.isNotEmptyCollection(realmList)) {
                RealmMyEvents realmObj = RealmInteractorImpl.getLastObject(realm, RealmMyEvents.class);
                if (realmObj != null) {
                    List<Event> myEvents = realmObj.getEvents();
                    if (ListUtils.isNotEmptyCollection(myEvents)) {
                        for (Event event : realmList) {
                            if (!myEvents.contains(event)) {
                                completableList.add(this.removeEventCompletely(event.getId()));
                            }
                        }
                        // Returns early so the emitter is not called a second time at the end.
                        emitter.onSuccess(completableList);
                        return;
                    }
                }

                for (Event event : realmList) {
                    completableList.add(this.removeEventCompletely(event.getId()));
                }
            }
        }
        emitter.onSuccess(completableList);
    }

    private SingleSource fetchBadgeReference(DatabaseReference databaseReference, Long lastBadgeUpdateTime) throws Exception {
        return Single.create(emitter -> emitBadgeReference(databaseReference, lastBadgeUpdateTime, emitter));
    }

    /**
     * Every child is converted and passed to updateBadgeForTime, but the lambda b -> true discards
     * their results. Any non-empty snapshot reports true, and an empty one reports false.
     */
    private SingleSource handleBadgeSnapshot(Class inputClass, OnAsyncGetter getter, DatabaseReference databaseReference, String userId, User user, DataSnapshot dataSnapshot) throws Exception {
        if (dataSnapshot.getChildrenCount() > 0) {
            List<Single<Boolean>> singleList = new ArrayList<>();
            for (DataSnapshot child : dataSnapshot.getChildren()) {
                singleList.add(RealTimeManager.getObject(child, inputClass)
                        .n(realTime -> this.updateBadgeForTime(getter, databaseReference, userId, user, (RealTime) realTime)));
            }
            return Single.d(singleList)
                    .u()
                    .t(b -> true);
        } else {
            return Single.just(false);
        }
    }

    /**
     * Acceptable realtime errors resolve to true, while IllegalArgumentException and
     * OnPurposeException resolve to false. Everything else is re-raised.
     */
    private SingleSource handleHardRefreshError(Throwable t) throws Exception {
        Logger.log(TAG, "doHardRefresh apply() called with: throwable = [" + t + "]");

        if (RealTimeManager.isAcceptableError(t)) {
            return Single.just(true);
        } else if (t instanceof IllegalArgumentException || t instanceof OnPurposeException) {
            return Single.just(false);
        } else {
            return Single.error(t);
        }
    }

    private SingleSource handleFetchedItems(long eventId, List<Item> items) throws Exception {
        return this.handleItemListResponse(items, eventId);
    }

    /**
     * Any positive lastSessionUpdateDtm becomes true, while 0 becomes false.
     */
    private SingleSource handleFetchedSessions(long eventId, long lastSessionUpdateDtm, List sessions) throws Exception {
        return this.handleSessionListResponse(sessions, eventId, lastSessionUpdateDtm > 0);
    }

    private SingleSource logAnnouncementNodes(List nodeList) throws Exception {
        Logger.log(TAG, "getAnnouncementListGraphQl: nodeList: " + nodeList);
        return Single.just(nodeList);
    }

    private SingleSource fetchAttendeeList(long eventId, String extraEndpoint, String fields, boolean shouldFetchAllBadges, List<Badge> badgeList, int sort, EventService eventService) throws Exception {
        return RealmInteractorImpl.getRealmInstance()
                .n(realm -> this.loadBadgesFor(eventId, realm))
                .n(realmBadgeList -> {
                    // With eventId 7 and extraEndpoint "/x", the url is "v4/events/7/attendees/x".
                    // A non-empty extraEndpoint also suppresses fields, badge filtering and
                    // sorting.
                    String url = String.format("v4/events/%1$s/attendees", eventId) + (TextUtilsFrame.isNotEmpty(extraEndpoint) ? extraEndpoint : "");
                    String selectedBadgeIds = null;
                    String fieldSet = null;
                    Boolean selectedTrack = null;
                    String sortParam = null;
                    if (!TextUtilsFrame.isNotEmpty(extraEndpoint)) {
                        fieldSet = !TextUtilsFrame.isNotEmpty(fields) ? null : fields;

                        // Fetching all badges sends selectedTrack true and leaves selectedBadgeIds
                        // null.
                        if (shouldFetchAllBadges) {
                            selectedTrack = true;
                        } else if (ListUtils.isNotEmptyCollection(badgeList)) {
                            // Check whether every stored badge is already in the selected badge list
                            boolean hasAllTracks = true;
                            // A stored no-track badge counts as covered when any selected badge is
                            // no-track, even if that exact badge is not in badgeList. Any other
                            // stored badge must be contained in badgeList.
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

                            // Badge ids are sent only when the selection misses at least one
                            // stored badge; a selection covering all stored badges sends no
                            // filter. The sort reorders the caller's badgeList in place. Ids 12
                            // and 5 become "5,12", and a no-track badge is written as -1 at the
                            // position its own id sorts to.
                            if (!hasAllTracks) {
                                StringJoinerFrame stringJoiner = new StringJoinerFrame(",");
                                Collections.sort(badgeList, (b1, b2) ->
                                        Long.compare(b1.getId(), b2.getId()));
                                for (Badge badge : badgeList) {
                                    stringJoiner.add(String.valueOf(badge.isNoTrack() ? -1L : badge.getId()));
                                }
                                selectedBadgeIds = stringJoiner.toString();
                                // An empty joined string is sent as null rather than as an empty
                                // filter.
                                if (!TextUtilsFrame.isNotEmpty(selectedBadgeIds)) {
                                    selectedBadgeIds = null;
                                }
                            }
                        }

                        // Only sort values 1, 3 and 4 map to a parameter. Any other value sends no
                        // sort, leaving the server's default order.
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
                            .I();
                });
    }

    /**
     * The page's own meta and links are wrapped with the list after the Realm merge, filtering and
     * event attachment. The final list size can differ from the page size.
     */
    private SingleSource mapAttendeePage(boolean isNew, long eventId, CarbonArrayDocument page) throws Exception {
        return Single.just(Attendee.fromJsonApi(page))
                .n(originalList -> Single.just(
                        AttendeeHelper.updateAttendeeListFromRealm(originalList)))
                .n(updatedList -> this.filterAttendeeList(isNew, eventId, updatedList))
                .n(attendeeList -> this.attachAttendeeEvent(eventId, (List) attendeeList))
                .n(attendeeList -> Single.just(new PaginationHolder<>(
                        (List) attendeeList,
                        page.getMetaJsonApi(),
                        page.getLinkJsonApi())
                ));
    }

    /**
     * Announcements come newest first. The cutoff applies only when the component, its event, the
     * event location and a non-empty timezone all exist. It keeps postTime strictly below the
     * value DateHelper.getSecondsAtStartOfDay gives for that timezone. The lookup uses a separate
     * Realm instance closed before emitting, while the results belong to realm.
     */
    private void emitComponentAnnouncements(Realm realm, long componentId, SingleEmitter<RealmResults<Announcement>> emitter) throws Exception {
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
                            query = query.lessThan("postTime", DateHelper.getSecondsAtStartOfDay(eventTimezone));
                        }
                    }
                }
            }
        }
        emitter.onSuccess(query.findAll());
    }

    private void emitComponentAttendees(Realm realm, long componentId, SingleEmitter<RealmResults<Attendee>> emitter) throws Exception {
        emitter.onSuccess(getComponentItemsQuery(Attendee.class, realm, componentId)
                .equalTo("isBanned", Boolean.FALSE)
                .findAll());
    }

    private void emitComponentItems(Realm realm, long componentId, SingleEmitter<RealmResults<Item>> emitter) throws Exception {
        emitter.onSuccess(getComponentItemsQuery(Item.class, realm, componentId)
                .sort("orderValue", Sort.ASCENDING)
                .findAll());
    }

    private void emitComponentLiveStreams(Realm realm, long componentId, SingleEmitter<RealmResults<LiveStream>> emitter) throws Exception {
        emitter.onSuccess(getComponentItemsQuery(LiveStream.class, realm, componentId)
                .findAll());
    }

    private void emitComponentMaps(Realm realm, long componentId, SingleEmitter<RealmResults<Map>> emitter) throws Exception {
        emitter.onSuccess(getComponentItemsQuery(Map.class, realm, componentId)
                .sort("orderValue", Sort.ASCENDING)
                .findAll());
    }

    /**
     * Reported posts are excluded and results come newest first. A postLimit of 0 or less means no
     * limit, and an initCreatedAt of 0 or less means no createdAt bound.
     */
    private void emitComponentPosts(Realm realm, long componentId, int postLimit, long initCreatedAt, SingleEmitter<RealmResults<Post>> emitter) throws Exception {
        RealmQuery<Post> postQuery = getComponentItemsQuery(Post.class, realm, componentId)
                .equalTo("isReporting", Boolean.FALSE)
                .sort("createdAt", Sort.DESCENDING);
        if (postLimit > 0) {
            postQuery = postQuery.limit(postLimit);
        }
        if (initCreatedAt > 0) {
            // Only posts created strictly before initCreatedAt are kept.
            postQuery = postQuery.lessThan("createdAt", initCreatedAt);
        }
        emitter.onSuccess(postQuery.findAll());
    }

    private void emitComponentRegions(Realm realm, long componentId, SingleEmitter<RealmResults<Region>> emitter) throws Exception {
        emitter.onSuccess(getComponentItemsQuery(Region.class, realm, componentId)
                .findAll());
    }

    private void emitComponentSessions(Realm realm, long componentId, SingleEmitter emitter) throws Exception {
        emitter.onSuccess(getSessionsQuery(realm)
                .equalTo("componentId", Long.valueOf(componentId))
                .findAll());
    }

    private void emitComponentSocialAccounts(Realm realm, long componentId, SingleEmitter<RealmResults<SocialAccount>> emitter) throws Exception {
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
        emitter.onSuccess(getComponentsQuery(realm, eventId, forceRefresh)
                .equalTo("typeId", Integer.valueOf(4))
                .findAll());
    }

    /**
     * Same cutoff as emitComponentAnnouncements, but the event is looked up by eventId directly.
     */
    private SingleSource loadEventAnnouncements(Realm realm, long eventId, RealmResults<Component> components) throws Exception {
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
        return Single.just(filterByComponentId(components, query).findAll());
    }

    private RealmResults queryEventAttendees(Realm realm, long eventId, boolean forceRefresh) throws Exception {
        return getComponentsQuery(realm, eventId, forceRefresh)
                .equalTo("typeId", Integer.valueOf(3)).findAll();
    }

    /**
     * Unlike the other loaders, this emits the query itself, not its results.
     */
    private SingleSource filterEventAttendees(Realm realm, RealmResults<Component> components) throws Exception {
        return Single.just(filterByComponentId(components, realm.where(Attendee.class))
                .equalTo("isBanned", Boolean.FALSE));
    }

    /**
     * The event is emitted only after the community check completes. An error there fails the
     * whole Single.
     */
    private SingleSource checkCommunityThenEvent(Event event) throws Exception {
        return checkHasCommunity().andThen(Single.just(event));
    }

    private void emitEventItems(Realm realm, long eventId, boolean forceRefresh, int itemTypeId, SingleEmitter<RealmResults<Component>> emitter) throws Exception {
        emitter.onSuccess(getComponentsQuery(realm, eventId, forceRefresh)
                .equalTo("typeId", Integer.valueOf(itemTypeId))
                .findAll());
    }

    private SingleSource loadEventItems(Realm realm, RealmResults<Component> components) throws Exception {
        return Single.just(filterByComponentId(components, realm.where(Item.class)
                .sort("orderValue", Sort.ASCENDING))
                .findAll());
    }

    private void emitEventSessions(Realm realm, long eventId, boolean forceRefresh, SingleEmitter<RealmResults<Component>> emitter) throws Exception {
        emitter.onSuccess(getComponentsQuery(realm, eventId, forceRefresh)
                .equalTo("typeId", Integer.valueOf(2))
                .findAll());
    }

    private SingleSource loadEventSessions(Realm realm, RealmResults<Component> components) throws Exception {
        return Single.just(filterByComponentId(components,
                getSessionsQuery(realm))
                .findAll());
    }

    /**
     * The events are copied into a RealmList for loadAllEventList. The Single emits the original
     * list passed in.
     */
    private SingleSource loadEventsForList(List<Event> events) throws Exception {
        RealmList<Event> eventRealmList = new RealmList<>();
        eventRealmList.addAll(events);

        return deleteDeprecatedEvents()
                .c(realmInteractor.loadAllEventList(eventRealmList))
                .c(checkHasCommunity())
                .andThen(Single.just(events));
    }
}
