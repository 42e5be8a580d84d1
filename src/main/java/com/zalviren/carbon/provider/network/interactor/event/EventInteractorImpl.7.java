package com.zalviren.carbon.provider.network.interactor.event;

import com.zalviren.carbon.model.entity.Announcement;
import com.zalviren.carbon.model.entity.Attendee;
import com.zalviren.carbon.model.entity.Badge;
import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.model.entity.Description;
import com.zalviren.carbon.model.entity.Event;
import com.zalviren.carbon.model.entity.EventProgress;
import com.zalviren.carbon.model.entity.Item;
import com.zalviren.carbon.model.entity.LiveStream;
import com.zalviren.carbon.model.entity.Map;
import com.zalviren.carbon.model.entity.Post;
import com.zalviren.carbon.model.entity.Region;
import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.model.entity.SocialAccount;
import com.zalviren.carbon.model.entity.Track;
import com.zalviren.carbon.model.entity.WebItem;
import com.zalviren.carbon.model.entity.jsonapi.PaginationHolder;
import com.zalviren.carbon.model.entity.realtime.UserBoard;
import com.zalviren.carbon.model.event.UpdateAnnouncementListEvent;
import com.zalviren.carbon.model.event.UpdateCommunityExistenceEvent;
import com.zalviren.carbon.model.event.UpdateComponentListEvent;
import com.zalviren.carbon.model.request.ContactPlannerRequest;
import com.zalviren.carbon.model.response.PollAnswersResponse;
import com.zalviren.carbon.model.response.PollListResponse;
import com.zalviren.carbon.model.response.PollResponse;
import com.zalviren.carbon.provider.helper.AttendeeHelper;
import com.zalviren.carbon.provider.helper.EventHelper;
import com.zalviren.carbon.provider.helper.ListItemHelper;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.network.service.EventService;
import com.google.firebase.database.DatabaseReference;
import com.drarerex.frame.provider.manager.OfflineErrorManager;
import com.drarerex.frame.provider.utils.ListUtils;
import com.drarerex.frame.provider.widget.OnAsyncGetter;
import com.drarerex.frame.provider.widget.OnAsyncSetter;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Event-level data access: network calls go through the event service, and results are mirrored
 * into Realm so that list screens and offline fallbacks can read them. Realm-bound getters take
 * the caller's Realm, so their results stay tied to that instance's thread and lifetime.
 */
public class EventInteractorImpl implements EventInteractor {

    private final Single<EventService> eventServiceSingle;
    private final DatabaseReference databaseReferenceRoot;

    @Override
    public Single<Boolean> checkHardRefresh(long eventId, OnAsyncSetter<EventProgress> onAsyncSetter) {
        // Uses the root database reference for the check. The boolean it yields is handed to
        // afterHardRefreshCheck, which decides what this Single finally emits.
        return checkHardRefresh(eventId, databaseReferenceRoot, onAsyncSetter)
                .flatMap(hardRefresh -> afterHardRefreshCheck(eventId, onAsyncSetter, hardRefresh));
    }

    @Override
    public Completable checkHasCommunity() {
        return RealmInteractorImpl.getRealmInstance()
                .flatMap(realm -> hasCommunity(realm))
                .flatMapCompletable(hasCommunity -> Completable.create(e -> {
                    // The flag is stored and the bus event is posted only when the computed value
                    // differs from the cached one, so repeated checks do not re-notify
                    // subscribers.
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
        // The request carries only the email; the event is identified by the path argument.
        ContactPlannerRequest request = new ContactPlannerRequest();
        request.setEmail(email);
        return eventServiceSingle
                .flatMap(generalService -> generalService.contactPlanner(eventId, request).I())
                .r();
    }

    @Override
    public Single<List<Item>> fetchItemList(long eventId, Set<Long> idSet) {
        // The ids go through EventHelper.prepareUnknownIds before the whole-list fetch, so the
        // request covers only what that helper keeps.
        return getWholeUnknownItemListJsonApi(eventId, EventHelper.prepareUnknownIds(idSet))
                .flatMap(this::handleItemListResponse);
    }

    @Override
    public Single<List<Session>> fetchSessionList(long eventId, Set<Long> idSet) {
        // The id set is filtered the same way as in fetchItemList before the session list is
        // fetched.
        return getWholeUnknownSessionListJsonApi(eventId, EventHelper.prepareUnknownIds(idSet))
                .flatMap(this::handleSessionListResponse);
    }

    @Override
    public Single<Announcement> getAnnouncement(long eventId, long componentId, long announcementId) {
        return eventServiceSingle
                .flatMap(eventService -> eventService.getAnnouncement(eventId, componentId, announcementId).I())
                .flatMap(announcementResponse -> RealmInteractorImpl.copyToRealmOrUpdateAsync(announcementResponse.getAnnouncement()));
    }

    @Override
    public Single<List<Announcement>> getAnnouncements(long eventId, long componentId) {
        return eventServiceSingle
                .flatMap(eventService -> eventService.getAnnouncements(eventId, componentId).I())
                .flatMap(announcementResponse -> RealmInteractorImpl.copyToRealmOrUpdateAsync(announcementResponse.getAnnouncements()))
                .flatMap(result -> {
                    // The list-changed event is posted only after the write and only for a
                    // non-empty result. An empty response updates no listeners.
                    if (ListUtils.isNotEmptyCollection(result)) {
                        postBusEvent(new UpdateAnnouncementListEvent(componentId));
                    }
                    return Single.just(result);
                });
    }

    @Override
    public Single<Attendee> getAttendee(long eventId, long attendeeId) {
        return eventServiceSingle
                .flatMap(eventService -> eventService.getAttendeeJsonApi(eventId, attendeeId).I())
                .flatMap(attendeeResponseDocument -> {
                    // A document that maps to null becomes an error, so nothing is written to
                    // Realm for it. A mapped attendee passes through AttendeeHelper before it is
                    // stored.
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
        // Delegates to the full overload with fixed default arguments.
        return getAttendeeListPage(false, pageUrl, eventId, componentId, "", false, null, 2);
    }

    @Override
    public Single<RealmResults<Event>> getCommunityList(Realm realm) {
        // findAll runs on the caller's Realm, so the results belong to that Realm's thread.
        return getCommunityQuery(realm)
                .flatMap(realmQuery -> Single.just(realmQuery.findAll()));
    }

    @Override
    public Single<Component> getComponent(long eventId, long componentId) {
        return eventServiceSingle
                .flatMap(eventService -> eventService.getComponent(eventId, componentId).I())
                .flatMap(componentDocument -> RealmInteractorImpl.copyToRealmOrUpdateAsync(Component.fromJsonApi(componentDocument.get())));
    }

    @Override
    public Single<RealmResults<Announcement>> getComponentAnnouncements(Realm realm, long componentId) {
        // The query is built when the Single is subscribed, not when this method is called.
        return Single.create(emitter -> emitComponentAnnouncements(realm, componentId, emitter));
    }

    @Override
    public Single<RealmResults<Attendee>> getComponentAttendees(Realm realm, long componentId) {
        return Single.create(emitter -> emitComponentAttendees(realm, componentId, emitter));
    }

    @Override
    public Single<ArrayList<Attendee>> getComponentAttendeesCopy(long componentId) {
        // The Realm passed to onGet is supplied by getCopyOfRealmNeededList. The query must run
        // against that instance, not a caller's Realm.
        return RealmInteractorImpl.getCopyOfRealmNeededList(new OnAsyncGetter<Realm, Single<RealmResults<Attendee>>>() {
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
        // Delegates with -1 as the extra argument of the full overload.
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
        // As with attendees, the Realm for the session query is supplied by
        // getCopyOfRealmNeededList.
        return RealmInteractorImpl.getCopyOfRealmNeededList(new OnAsyncGetter<Realm, Single<RealmResults<Session>>>() {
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
        return eventServiceSingle
                .flatMap(eventService -> eventService.getComponents(eventId).I())
                .flatMap(componentDocument -> RealmInteractorImpl.copyToRealmOrUpdateAsync(Component.fromJsonApi(componentDocument)))
                .flatMap(result -> {
                    // The component list event is posted only for a non-empty result, after the
                    // components have been written to Realm.
                    if (ListUtils.isNotEmptyCollection(result)) {
                        postBusEvent(new UpdateComponentListEvent(eventId));
                    }
                    return Single.just(result);
                });
    }

    @Override
    public RealmQuery<Component> getComponentsQuery(Realm realm, long eventId) {
        // Delegates with false for the flag of the three-argument overload.
        return getComponentsQuery(realm, eventId, false);
    }

    @Override
    public Single<RealmResults<Event>> getCurrentAndUpcomingEventList(Realm realm) {
        // findAll runs on the caller's Realm, so the results belong to that Realm's thread.
        return getCurrentAndUpcomingEventQuery(realm)
                .flatMap(realmQuery -> Single.just(realmQuery.findAll()));
    }

    @Override
    public DatabaseReference getDatabaseReferenceEventDependent() {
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

                // The event's own badge list is extended with the event's no-track badge when one
                // is stored. Null entries in the list are skipped, so the id list may end up
                // empty.
                Badge noTrackBadge = realm.where(Badge.class)
                        .equalTo("eventId", realmEvent.getId())
                        .equalTo("isNoTrack", true)
                        .findFirst();
                if (noTrackBadge != null)
                    badgeIds.add(noTrackBadge.getId());

                emitter.onSuccess(RealmInteractorImpl.getRealmResultsByIds(realm, Badge.class, badgeIds));

            } else {
                // If the event is not in Realm, every stored badge for the event is emitted
                // instead, ordered by id ascending.
                emitter.onSuccess(realm.where(Badge.class)
                        .equalTo("eventId", eventId)
                        .sort("id", Sort.ASCENDING)
                        .findAll());
            }
        });
    }

    @Override
    public Single<Event> getEventDetail(long eventId) {
        return eventServiceSingle
                .flatMap(generalService -> generalService.getEventJsonApi(eventId).I())
                .flatMap(eventResponseDocument -> {
                    // A null mapping turns into an error here. In the offline case it can still be
                    // answered from Realm further down the chain.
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
                    if (OfflineErrorManager.isOfflineError(t)) {
                        // Only offline errors fall back to the stored event. The Realm closes at
                        // the end of this block, so the event must be read as a detached copy. If
                        // no copy exists, or the error is of any other kind, the original error is
                        // re-emitted.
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
        return eventServiceSingle
                .flatMap(eventService -> eventService.getEventOverview(event.getId()).I())
                .flatMap(eventHolder -> Single.just(eventHolder.getDescription()))
                .flatMap(description -> {
                    try (Realm eventOverview = Realm.getDefaultInstance()) {
                        // Writes the description first and then links it to the event, both in one
                        // transaction. If the event is not yet stored, the given event is inserted
                        // so the link is not lost. The emitted value is the unmanaged description
                        // from the response, not the Realm-managed one.
                        eventOverview.executeTransaction(realm -> {
                            Description englishDescription = RealmInteractorImpl.copyToRealmOrUpdateSync(realm, description);

                            if (englishDescription != null) {
                                Event event1 = realm.where(Event.class).equalTo("id", event.getId()).findFirst();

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
                    if (OfflineErrorManager.isOfflineError(t)) {
                        try (Realm eventRealm = Realm.getDefaultInstance()) {
                            // More than one row may match the id, and the last one is used. The
                            // description is copied out before the Realm closes, because a managed
                            // object would be unusable after that.
                            RealmResults<Event> events = RealmInteractorImpl.getRealmResultsById(eventRealm, Event.class, event.getId());
                            if (ListUtils.isNotEmptyCollection(events)) {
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
        // Delegates with true to the overload.
        return getEvents(true);
    }

    @Override
    public Single<List<Event>> getFeaturedEvents() {
        // EventHelper wraps the whole network Single, so events are merged with Realm state before
        // onFeaturedEventsLoaded. A failure at any step goes to onFeaturedEventsError.
        return EventHelper.updateEventListDetailFromRealmAsync(eventServiceSingle
                .flatMap(eventService -> eventService.getFeaturedEvents().I())
                .flatMap(resultListResponse -> Single.just(resultListResponse.getEvents())))
                .flatMap(events -> onFeaturedEventsLoaded(events))
                .onErrorResumeNext(t -> onFeaturedEventsError(t));
    }

    @Override
    public Single<ArrayList<Attendee>> getHolderAttendeesCopy(Realm realm, int itemLength, long currentUserId) {
        // Delegates with -1L as the extra argument of the full overload.
        return getHolderAttendeesCopy(realm, itemLength, currentUserId, -1L);
    }

    @Override
    public Single<Item> getItem(long eventId, long componentId, long itemId) {
        return eventServiceSingle
                .flatMap(eventService -> eventService.getItemJsonApi(eventId, componentId, itemId).I())
                .flatMap(itemResponseDocument -> {
                    // A null mapping becomes an error, so copyToRealmOrUpdateAsync only ever
                    // receives a non-null item.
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
        return fetchAndPrepareItems(eventId, componentId);
    }

    @Override
    public Single<List<Item>> getItemsDifference(long eventId, long componentId) {
        return Single.fromCallable(() -> {
            // With no stored board for this component's items, 0 is passed as the last timestamp.
            // Errors from the timestamp lookup and from the fetch both go to
            // onItemsDifferenceError.
            UserBoard userBoard = EventHelper.getTimestampForComponent("item", eventId, componentId);
            return userBoard != null ? userBoard.getTimestamp() : 0L;
        })
                .flatMap(lastTimeStamp -> fetchItemsSince(eventId, componentId, lastTimeStamp))
                .onErrorResumeNext(t -> onItemsDifferenceError(t));
    }

    @Override
    public Single<LiveStream> getLiveStream(long eventId, long liveStreamId) {
        return eventServiceSingle
                .flatMap(eventService -> eventService.getLiveStream(eventId, liveStreamId).I())
                .flatMap(liveStreamResponse -> RealmInteractorImpl.copyToRealmOrUpdateAsync(liveStreamResponse.getLiveStream()));
    }

    @Override
    public Single<Map> getMap(long eventId, long componentId, long mapId) {
        return eventServiceSingle
                .flatMap(eventService -> eventService.getMap(eventId, componentId, mapId).I())
                .flatMap(mapResponse -> RealmInteractorImpl.copyToRealmOrUpdateAsync(mapResponse.getMap()));
    }

    @Override
    public Single<List<Map>> getMaps(long eventId, long componentId) {
        return eventServiceSingle
                .flatMap(eventService -> eventService.getMaps(eventId, componentId).I())
                .flatMap(mapResponse -> RealmInteractorImpl.copyToRealmOrUpdateAsync(mapResponse.getMaps()));
    }

    @Override
    public Single<Attendee> getMyAttendee(long eventId, long componentId) {
        return eventServiceSingle
                .flatMap(eventService -> eventService.getMyAttendeeJsonApi(eventId).I())
                .flatMap(attendeeResponseDocument -> {
                    // componentId appears only in the error message; the request itself is keyed
                    // by eventId alone. All failures, mapping failures included, are routed to
                    // onMyAttendeeError.
                    Attendee attendee = Attendee.fromJsonApi(attendeeResponseDocument.get());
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
        // Order matters: map from JSON:API, merge with stored events, then run the loaded hook.
        // Any failure in the chain is handled by onMyEventsError.
        return getWholeMyEventListJsonApi()
                .flatMap(eventList -> Single.just(Event.fromJsonApi(eventList)))
                .flatMap(events -> Single.just(EventHelper.updateMidiEventListFromRealm(events)))
                .flatMap(events -> onMyEventsLoaded(events))
                .onErrorResumeNext(t -> onMyEventsError(t));
    }

    @Override
    public Single<RealmResults<Event>> getPastEventList(Realm realm) {
        // findAll runs on the caller's Realm, so the results belong to that Realm's thread.
        return getPastEventQuery(realm)
                .flatMap(realmQuery -> Single.just(realmQuery.findAll()));
    }

    @Override
    public Single<PollResponse> getPoll(long eventId, long groupId, Long sessionId, Long liveStreamId, long pollId) {
        return eventServiceSingle
                .flatMap(eventService -> {
                    // A positive sessionId takes precedence over liveStreamId. A null or
                    // non-positive id counts as absent, and when both are absent the
                    // component-level endpoint is used.
                    if (sessionId != null && sessionId > 0) {
                        return eventService.getSessionPoll(eventId, groupId, sessionId, pollId).I();
                    } else if (liveStreamId != null && liveStreamId > 0) {
                        return eventService.getLiveStreamPoll(eventId, groupId, liveStreamId, pollId).I();
                    } else {
                        return eventService.getComponentPoll(eventId, groupId, pollId).I();
                    }
                });
    }

    @Override
    public Single<PollAnswersResponse> getPollAnswers(long eventId, long groupId, Long sessionId, Long liveStreamId) {
        return eventServiceSingle
                .flatMap(eventService -> {
                    // Same selection as getPoll: a positive session id, then a positive live
                    // stream id, otherwise the component endpoint.
                    if (sessionId != null && sessionId > 0) {
                        return eventService.getSessionPollAnswers(eventId, groupId, sessionId).I();
                    } else if (liveStreamId != null && liveStreamId > 0) {
                        return eventService.getLiveStreamPollAnswers(eventId, groupId, liveStreamId).I();
                    } else {
                        return eventService.getComponentPollAnswers(eventId, groupId).I();
                    }
                });
    }

    @Override
    public Single<PollListResponse> getPollList(long eventId, long groupId, Long sessionId, Long liveStreamId) {
        return eventServiceSingle
                .flatMap(eventService -> {
                    // Same selection as getPoll: a positive session id, then a positive live
                    // stream id, otherwise the component endpoint.
                    if (sessionId != null && sessionId > 0) {
                        return eventService.getSessionPollList(eventId, groupId, sessionId).I();
                    } else if (liveStreamId != null && liveStreamId > 0) {
                        return eventService.getLiveStreamPollList(eventId, groupId, liveStreamId).I();
                    } else {
                        return eventService.getComponentPollList(eventId, groupId).I();
                    }
                });
    }
}
