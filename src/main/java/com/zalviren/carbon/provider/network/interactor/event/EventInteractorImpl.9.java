package com.zalviren.carbon.provider.network.interactor.event;

import androidx.annotation.Nullable;

import com.zalviren.carbon.model.entity.Announcement;
import com.zalviren.carbon.model.entity.Attendee;
import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.model.entity.Event;
import com.zalviren.carbon.model.entity.EventProgress;
import com.zalviren.carbon.model.entity.Item;
import com.zalviren.carbon.model.entity.Post;
import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.model.entity.Track;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.model.entity.jsonapi.ItemJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.PaginationHolder;
import com.zalviren.carbon.model.entity.jsonapi.SessionJsonApi;
import com.zalviren.carbon.model.entity.realtime.RealTime;
import com.zalviren.carbon.model.entity.realtime.TrackBadgeRealtime;
import com.zalviren.carbon.model.event.UpdateItemListEvent;
import com.zalviren.carbon.model.event.UpdateSessionListEvent;
import com.zalviren.carbon.model.request.VotePollRequest;
import com.zalviren.carbon.model.request.WatcherRequest;
import com.zalviren.carbon.model.response.PollResponse;
import com.zalviren.carbon.model.response.WatcherResponse;
import com.zalviren.carbon.provider.helper.AttendeeHelper;
import com.zalviren.carbon.provider.helper.ListItemHelper;
import com.zalviren.carbon.provider.helper.SessionHelper;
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
import com.drarerex.frame.provider.utils.ListUtils;
import com.drarerex.frame.provider.utils.NetworkUtil;
import com.drarerex.frame.provider.widget.OnAsyncGetter;
import com.drarerex.frame.provider.widget.OnAsyncSetter;
import com.drarerex.frame.view.base.BasePresenterImpl;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Builds event data from the network, writes it to Realm and reacts to realtime badge changes. The
 * event bus and global listeners are attached only when the instance is created in the foreground.
 */
public class EventInteractorImpl implements EventInteractor {
  private static final EventBusManager EVENT_BUS_MANAGER = BasePresenterImpl.getEventBusManager();
  protected final String TAG = this.getClass().getSimpleName();
  private final Single<EventService> eventServiceSingle;
  private final SessionManager sessionManager;
  private final RealmInteractor realmInteractor;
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
                             Single<AnnouncementGraphQlService> announcementGraphQlServiceSingle,
                             boolean isCurrentlyInForeground) {
    this.sessionManager = sessionManager;
    this.realmInteractor = realmInteractor;
    this.eventServiceSingle = eventServiceSingle;
    this.watchingEventIds = new HashMap<>();
    this.carbonReviewManager = carbonReviewManager;
    this.telemetry = telemetry;
    this.attendeeHolderInteractor = attendeeHolderInteractor;
    this.announcementGraphQlServiceSingle = announcementGraphQlServiceSingle;

    this.databaseReferenceRoot = realTimeManager.getDatabaseReference();
    compositeDisposableEventDependentUpdate = new CompositeDisposable();
    compositeDisposableGlobalUpdate = new CompositeDisposable();

    // When created in the background, nothing is registered with the event bus and no global
    // listeners are added here.
    if (isCurrentlyInForeground) {
      EVENT_BUS_MANAGER.register(this);
      addGlobalChangeListeners();
    }
  }

  /**
   * The synchronized lock covers only building the Completable, not running it, so two returned
   * Completables can still run concurrently once subscribed.
   */
  @Override
  public synchronized Completable removeComponentWithItsMembers(long componentId) {
    Logger.log(TAG, "removeComponentWithItsMembers() called with: componentId = [" + componentId + "]");
    // Members are removed before the component itself. A component that is already gone is
    // skipped, so repeating the call does nothing more.
    return removeComponentMembers(componentId)
        .c(RealmInteractorImpl.continueWithRealmTransaction(new OnAsyncSetter<Realm>() {
          @Override
          public void onObjectResult(final Realm realm) {
            final Component component = RealmInteractorImpl.getRealmObjectById(realm, Component.class, componentId);
            if (component != null) {
              RealmInteractorImpl.deleteCascade(realm, component);
            }
          }
        }));
  }

  @Override
  public synchronized Completable removeEventCompletely(long eventId) {
    return removeEventCompletely(eventId, null);
  }

  @Override
  public Single<List<Event>> search(String query, String type, int page) {
    return eventServiceSingle.flatMap(service -> service.search(query, type, page).I())
        .flatMap(response -> Single.just(response.getEvents()));
  }

  @Override
  public Single<Event> searchWithAccessCode(String accessCode) {
    // Only the first match is used. If the list is empty, get(0) throws inside flatMap, and RxJava
    // delivers that as an error on the Single.
    return eventServiceSingle.flatMap(service -> service.searchWithAccessCode(accessCode).I())
        .flatMap(response -> Single.just(response.getEvents().get(0)));
  }

  @Override
  public Completable sendAppReview(boolean positive, String feedback) {
    // The event id, trigger type and submit time come from what the review manager has stored, not
    // from the caller.
    return sendAppReview(positive, carbonReviewManager.getEventId(), feedback, carbonReviewManager.getTriggerType(),
        carbonReviewManager.getSubmitTime());
  }

  @Override
  public Single<WatcherResponse> sendStreamWatcher(String streamId, long eventId) {
    return eventServiceSingle.flatMap(service -> service.sendStreamWatcher(new WatcherRequest(streamId, eventId)).I())
        .v(e -> onStreamWatcherError(e));
  }

  @Override
  public Single<PollResponse> submitPollAnswer(long eventId, long componentId, Long sessionId, Long liveStreamId,
                                               Long pollId, Long optionId) {
    // the poll belongs to a session, a live stream or directly to the component
    return eventServiceSingle.flatMap(service -> {
      // A positive session id takes precedence over a live stream id. Null or non-positive ids
      // fall through to the next case, ending with the component poll.
      if (sessionId != null && sessionId > 0L) {
        return service.voteSessionPoll(new VotePollRequest(optionId), eventId, componentId, sessionId, pollId).I();
      }
      if (liveStreamId != null && liveStreamId > 0L) {
        return service.voteLiveStreamPoll(new VotePollRequest(optionId), eventId, componentId, liveStreamId, pollId).I();
      }
      return service.voteComponentPoll(new VotePollRequest(optionId), eventId, componentId, pollId).I();
    });
  }

  @Override
  public synchronized Completable subscribeToEvent(long eventId) {
    Logger.log(TAG, "subscribeToEvent() called with: evenId = [" + eventId + "]");
    return addEventDependentChangeListenersAsync(eventId, false).r();
  }

  @Override
  public synchronized Completable unsubscribeFromEvent(long eventId) {
    Logger.log(TAG, "unsubscribeFromEvent() called with: eventId = [" + eventId + "]");
    // Completable.create defers the unsubscribe work until something subscribes.
    return Completable.create(emitter -> performUnsubscribeFromEvent(eventId, emitter));
  }

  // <editor-fold desc="private methods">


  private synchronized <RealTimeT extends RealTime> Single<Boolean> doBadgeUpdate(final DatabaseReference databaseReferenceBadge,
                                                                                  final String realtimeCommonKeys,
                                                                                  final Class<RealTimeT> realTimeClass,
                                                                                  final OnAsyncGetter<Completable, RealTimeT> onAsyncGetter) {
    Logger.log(TAG, "doBadgeUpdate() called with: databaseReferenceBadge = [" + databaseReferenceBadge + "], realtimeCommonKeys = [" + realtimeCommonKeys + "], onAsyncGetter = [" + onAsyncGetter + "]");
    // Being offline is reported as false rather than as an error, so callers can tell "skipped"
    // from "failed".
    if (!NetworkUtil.isNetworkAvailable()) return Single.just(false);
    final User user = getUser();
    // A missing user is an error, because the user board is looked up by user id.
    if (user == null) return Single.error(new NullPointerException("doBadgeUpdate: user is null"));
    // The user board is read from local data first. The remote snapshot is fetched with it and
    // only then handled, so the three steps must stay in this order.
    final DatabaseReference databaseReferenceBadgeKey = databaseReferenceBadge.child(realtimeCommonKeys);
    return RealTimeManager.getUserBoardFromLocal(databaseReferenceBadgeKey, user.getId())
        .flatMap(userBoard -> fetchBadgeSnapshot(databaseReferenceBadgeKey, userBoard))
        .flatMap(snapshot -> handleBadgeSnapshot(realTimeClass, onAsyncGetter, databaseReferenceBadge, realtimeCommonKeys, user, snapshot));
  }

  private synchronized Single<Boolean> executeBadgeUpdate(final DatabaseReference databaseReferenceBadge,
                                                          final String realtimeCommonKeys,
                                                          final OnAsyncSetter<EventProgress> eventProgressOnAsyncSetter) {
    Logger.log(TAG, "executeBadgeUpdate() called with: databaseReferenceBadge = [" + databaseReferenceBadge + "], realtimeCommonKeys = [" + realtimeCommonKeys + "]");
    Single<Boolean> trackSingle;
    // Only these four keys start an update.
    switch (realtimeCommonKeys) {
      case "track":
        trackSingle = doBadgeUpdate(databaseReferenceBadge, realtimeCommonKeys, TrackBadgeRealtime.class, new OnAsyncGetter<Completable, TrackBadgeRealtime>() {
          @Override
          public Completable onGet(final TrackBadgeRealtime trackRealtime) {
            return RealmInteractorImpl.continueWithRealmTransaction(new OnAsyncSetter<Realm>() {
              @Override
              public void onObjectResult(final Realm realm) {
                // The local track is deleted before its parent component is refreshed, so the
                // refetch rebuilds it from the server.
                final Track track = RealmInteractorImpl.getRealmObjectById(realm, Track.class, trackRealtime.getId());
                if (track != null) {
                  RealmInteractorImpl.deleteCascade(realm, track);
                }
              }
            }).andThen(Single.just(trackRealtime.getParentType())).flatMapCompletable(parentType -> {
              // Parent types other than 1 or 2 complete after the delete without refetching
              // anything.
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
        trackSingle = doBadgeUpdate(databaseReferenceBadge, realtimeCommonKeys, new OnAsyncGetter<Completable, RealTime>() {
          @Override
          public Completable onGet(final RealTime realTime) {
            return RealmInteractorImpl.continueWithRealmTransaction(new OnAsyncSetter<Realm>() {
              @Override
              public void onObjectResult(final Realm realm) {
                // The local announcement is deleted first and then fetched again by the same id.
                // If it no longer exists on the server, it stays removed.
                final Announcement announcement = RealmInteractorImpl.getRealmObjectById(realm, Announcement.class, realTime.getId());
                if (announcement != null) {
                  RealmInteractorImpl.deleteCascade(realm, announcement);
                }
              }
            }).c(getAnnouncement(realTime.getEventId(), realTime.getComponentId(), realTime.getId()).r());
          }
        });
        break;

      case "component":
        trackSingle = doBadgeUpdate(databaseReferenceBadge, realtimeCommonKeys, new OnAsyncGetter<Completable, RealTime>() {
          @Override
          public Completable onGet(final RealTime realTime) {
            // Order: drop the component and its members, refetch the event and the component, then
            // handle session reminders for the refetched component.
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
            return RealmInteractorImpl.getRealmInstance().flatMap(realm -> {
              Logger.log(TAG, "subscribe: executeBadgeUpdate: starts");
              final Attendee attendee = AttendeeHelper.getAttendee(realm, time.getId());
              // A hard refresh runs only when the changed attendee belongs to the current user.
              // Changes to other attendees complete without work.
              if (attendee != null && attendee.getUser().equals(getUser())) {
                Logger.log(TAG, "subscribe: executeBadgeUpdate: user equals");
                return Single.just(true);
              }
              return Single.just(false);
            }).flatMapCompletable(b -> b ? doHardRefresh(time.getEventId(), eventProgressOnAsyncSetter).r() : Completable.complete());
          }
        });
        break;

      default:
        trackSingle = null;
    }
    return trackSingle;
  }

  private Single<List<Item>> fetchAndPrepareItems(long eventId, long componentId, long trackId) {
    // The component id is passed into handleItemListResponse, so the UpdateItemListEvent carries
    // that id.
    return getWholeItemListJsonApi(eventId, componentId, trackId).flatMap(it -> handleItemListResponse(it, componentId));
  }

  private Single<List<Session>> fetchAndPrepareSessions(long eventId, long componentId, long trackId) {
    // A trackId of -1 means no track, and only then are sessions left unmarked. Any other trackId
    // flags every session as updated.
    return getWholeSessionListJsonApi(eventId, componentId, trackId).flatMap(it -> handleSessionListResponse(it, componentId, trackId != -1));
  }

  /**
   * The path is root/baseKeys/event_dependent/eventId. For example, baseKeys ("a") and eventId 42
   * give root/a/event_dependent/42.
   */
  private DatabaseReference getDatabaseReferenceEventDependentEventId(long eventId, @Nullable String... baseKeys) {
    return getDatabaseReferenceEventDependent(baseKeys).child(String.valueOf(eventId));
  }

  /**
   * This appends "badge" to the event path, e.g. root/a/event_dependent/42/badge.
   */
  private DatabaseReference getDatabaseReferenceEventDependentEventIdBadge(long eventId, String... baseKeys) {
    return getDatabaseReferenceEventDependentEventId(eventId, baseKeys).child("badge");
  }

  /**
   * Null or empty baseKeys return the root unchanged. Otherwise each key is appended in order, so
   * ("a", "b") gives root/a/b.
   */
  private DatabaseReference getDatabaseReferenceRoot(@Nullable String... baseKeys) {
    DatabaseReference databaseReferenceRoot = getDatabaseReferenceRoot();
    if (ListUtils.isNotEmptyArray(baseKeys))
      for (String key : baseKeys)
        databaseReferenceRoot = databaseReferenceRoot.child(key);
    return databaseReferenceRoot;
  }

  /**
   * The base keys come before "user_dependent", e.g. ("a") gives root/a/user_dependent.
   */
  private DatabaseReference getDatabaseReferenceUserDependent(String... baseKeys) {
    DatabaseReference databaseReferenceRoot = getDatabaseReferenceRoot();
    if (ListUtils.isNotEmptyArray(baseKeys))
      for (String key : baseKeys)
        databaseReferenceRoot = databaseReferenceRoot.child(key);
    return databaseReferenceRoot.child("user_dependent");
  }

  private Single<List<Item>> handleItemListResponse(List<ItemJsonApi> fromRaw, long eventId) {
    // Order: convert from JSON:API, merge with what Realm holds, then write. The bus event is
    // posted only after the write has completed.
    return Single.just(Item.fromJsonApi(fromRaw))
        .flatMap(list -> Single.just(ListItemHelper.updateItemListFromRealm(list)))
        .flatMap(RealmInteractorImpl::copyToRealmOrUpdateAsync)
        .flatMap(realmItems -> {
          // Nothing is posted for an empty result or a non-positive id.
          if (ListUtils.isNotEmptyCollection(realmItems) && eventId > 0) {
            postBusEvent(new UpdateItemListEvent(eventId));
          }
          return Single.just(realmItems);
        });
  }

  private Single<List<Session>> handleSessionListResponse(List<SessionJsonApi> fromRaw, long componentId, boolean isUpdated) {
    return Single.just(Session.fromJsonApi(fromRaw))
        .flatMap(list -> {
          // The updated flag is set before the Realm merge and write, so the stored sessions carry
          // it.
          if (isUpdated) {
            for (Session session : list)
              session.setUpdated(true);
          }
          return Single.just(list);
        })
        .flatMap(list -> Single.just(SessionHelper.updateSessionListFromRealm(list)))
        .flatMap(RealmInteractorImpl::copyToRealmOrUpdateAsync)
        .flatMap(realmSessions -> {
          // Listeners are notified only when at least one session was stored and the component id
          // is positive.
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
    // This uses the defaults false, null and -1 for the extra paging arguments.
    return getAttendeeListPage(fromCheckIn, value, eventId, attendeeType, false, null, -1);
  }

  @Override
  public Single<RealmResults<Post>> getComponentPosts(Realm realm, long componentId, int memberId) {
    return getComponentPosts(realm, componentId, memberId, -1L);
  }

  @Override
  public RealmQuery<Component> getComponentsQuery(Realm realm, long eventId, boolean isComponentUser) {
    // This selects components whose hidden flag equals isComponentUser, ordered by orderValue from
    // low to high.
    return realm.where(Component.class).equalTo("eventId", eventId).equalTo("settings.isHidden", isComponentUser).sort("orderValue", Sort.ASCENDING);
  }

  @Override
  public DatabaseReference getDatabaseReferenceEventDependent(@Nullable String... baseKeys) {
    return getDatabaseReferenceRoot(baseKeys).child("event_dependent");
  }

  @Override
  public Single<RealmResults<Announcement>> getEventAnnouncements(Realm realm, long eventId, boolean isBroadcasting) {
    // Single.create defers reading announcements until subscription. The results are then passed
    // through prepareEventAnnouncements before they are emitted.
    return Single.create(emitter -> emitEventAnnouncements(realm, eventId, isBroadcasting, emitter))
        .flatMap(results -> prepareEventAnnouncements(realm, eventId, results));
  }

  @Override
  public Single<RealmResults<Attendee>> getEventAttendees(Realm realm, long eventId, boolean sortByOrderValue) {
    // The query is built and prepared first, and findAll runs on the prepared query.
    return getEventAttendeesQuery(realm, eventId, sortByOrderValue).flatMap(query -> Single.just(query.findAll()));
  }

  @Override
  public Single<RealmQuery<Attendee>> getEventAttendeesQuery(Realm realm, long eventId, boolean sortByOrderValue) {
    return Single.q(() -> createEventAttendeesQuery(realm, eventId, sortByOrderValue))
        .flatMap(results -> prepareEventAttendeesQuery(realm, results));
  }


  @Override
  public Single<RealmResults<Item>> getEventItems(Realm realm, long eventId, int trackId, boolean isTextOfItemSelected) {
    return Single.create(emitter -> emitEventItems(realm, eventId, isTextOfItemSelected, trackId, emitter))
        .flatMap(results -> prepareEventItems(realm, results));
  }

  @Override
  public Single<RealmResults<Session>> getEventSessions(Realm realm, long eventId, boolean withoutDate) {
    return Single.create(emitter -> emitEventSessions(realm, eventId, withoutDate, emitter))
        .flatMap(results -> prepareEventSessions(realm, results));
  }


  // </editor-fold>

}
