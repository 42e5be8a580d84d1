package com.zalviren.carbon.provider.network.interactor.event;

import android.graphics.Bitmap;
import androidx.annotation.Nullable;
import com.zalviren.carbon.model.entity.Announcement;
import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.model.entity.Description;
import com.zalviren.carbon.model.entity.Event;
import com.zalviren.carbon.model.entity.Item;
import com.zalviren.carbon.model.entity.LiveStream;
import com.zalviren.carbon.model.entity.Map;
import com.zalviren.carbon.model.entity.Post;
import com.zalviren.carbon.model.entity.QrItem;
import com.zalviren.carbon.model.entity.Question;
import com.zalviren.carbon.model.entity.QuestionAndAnswer;
import com.zalviren.carbon.model.entity.Region;
import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.model.entity.SessionExchange;
import com.zalviren.carbon.model.entity.SocialAccount;
import com.zalviren.carbon.model.entity.Track;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.model.entity.WebItem;
import com.zalviren.carbon.model.entity.jsonapi.PaginationHolder;
import com.zalviren.carbon.model.entity.realtime.UserBoard;
import com.zalviren.carbon.model.event.ClearSessionEvent;
import com.zalviren.carbon.model.event.RemoveChangeListenerEvent;
import com.zalviren.carbon.model.request.JoinEventRequest;
import com.zalviren.carbon.model.request.RoomRequest;
import com.zalviren.carbon.model.response.VideoRoomListResponse;
import com.zalviren.carbon.model.response.VideoRoomResponse;
import com.zalviren.carbon.provider.helper.AttendeeHelper;
import com.zalviren.carbon.provider.helper.EventHelper;
import com.zalviren.carbon.provider.helper.ReminderHelper;
import com.zalviren.carbon.provider.helper.SessionHelper;
import com.zalviren.carbon.provider.helper.UserHelper;
import com.zalviren.carbon.provider.helper.WallHelper;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.network.interactor.attendeeholder.AttendeeHolderInteractor;
import com.zalviren.carbon.provider.network.service.EventService;
import com.google.common.eventbus.Subscribe;
import com.drarerex.frame.provider.event.EventBusManager;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.manager.OfflineErrorManager;
import com.drarerex.frame.provider.utils.ListUtils;
import com.drarerex.frame.provider.widget.OnAsyncSetter;
import com.drarerex.frame.view.base.BasePresenterImpl;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class EventInteractorImpl implements EventInteractor {

    /**
     * One bus manager, fetched once, is shared by every instance of this class.
     */
    private static final EventBusManager EVENT_BUS_MANAGER = BasePresenterImpl.getEventBusManager();
    /**
     * The TAG comes from the runtime class, so subclasses log under their own name.
     */
    protected final String TAG = getClass().getSimpleName();

    private final Single<EventService> eventServiceSingle;
    private final AttendeeHolderInteractor attendeeHolderInteractor;

    @Override
    public Single<Post> getPost(final long eventId, final long componentId, final long postId) {
        // Fetches the post, handles the JSON:API document, then loads it for the event. Only when
        // the device is offline does it fall back to the copy stored locally.
        return eventServiceSingle
                .flatMap(eventService -> eventService.getPostJsonApi(eventId, componentId, postId).I())
                .flatMap(WallHelper::handlePostJsonApi)
                .flatMap(post -> WallHelper.loadPost(post, eventId))
                .onErrorResumeNext(throwable -> {
                    // when offline, fall back to the locally stored post
                    if (OfflineErrorManager.isOfflineError(throwable)) {
                        // The Realm instance is closed when this block exits, so only the object
                        // returned by getAndCopyFromRealmById leaves it, never a live Realm
                        // reference.
                        try (Realm realm = Realm.getDefaultInstance()) {
                            Post post = RealmInteractorImpl.getAndCopyFromRealmById(realm, Post.class, postId);
                            // With no stored post, the original offline error still propagates
                            // below, and any non-offline error is rethrown unchanged.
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
        // Converts one wall page into posts, stores any users found along the way, then wraps the
        // posts with the page's meta and links.
        return getWallPostListJsonApiPage(url, eventId, componentId)
                .flatMap(postList -> {
                    // This raw list is handed to Post.fromJsonApi and read again in the next step.
                    // Users are merged and stored only if that call has filled it.
                    List users = new ArrayList<>();
                    return Single.<List<Post>>just(Post.fromJsonApi(postList, users))
                            .flatMap(postListResponse -> {
                                if (ListUtils.isNotEmptyCollection(users)) {
                                    // The local update runs before the synchronous write, so the
                                    // stored users are the list as it stands after that update.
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
                            // The holder is changed in place and emitted again, so the page's meta
                            // and link data from the response are kept alongside the loaded posts.
                            postPaginationHolder.setPaginatedData(posts);
                            return Single.just(postPaginationHolder);
                        }));
    }

    @Override
    public Single<QuestionAndAnswer[]> getQaItem(final long eventId,
                                                 final long componentId,
                                                 @Nullable final Long sessionId,
                                                 @Nullable final Long liveStreamId) {
        return eventServiceSingle
                .flatMap(eventService -> {
                    // A session id takes precedence over a live stream id. A null or non-positive
                    // id counts as absent, and with neither present the component-level endpoint
                    // is used.
                    if (sessionId != null && sessionId > 0) {
                        return eventService.getSessionQAItemJsonApi(eventId, componentId, sessionId).I();
                    } else if (liveStreamId != null && liveStreamId > 0) {
                        return eventService.getLiveStreamQAItemJsonApi(eventId, componentId, liveStreamId).I();
                    }
                    return eventService.getComponentQAItemJsonApi(eventId, componentId).I();
                })
                .flatMap(response -> {
                    QuestionAndAnswer qaItem = QuestionAndAnswer.fromJsonApi(response.get());

                    // A response that parses to null gives an empty array rather than an error, so
                    // callers always get an array of length 0 or 1.
                    if (qaItem != null) {
                        return Single.just(ListUtils.arrayOf(qaItem));
                    }

                    return Single.just(new QuestionAndAnswer[0]);
                });
    }

    @Override
    public Single<PaginationHolder<List<Question>>> getQaList(
            final long eventId,
            final long componentId,
            final Long sessionId,
            final Long liveStreamId) {
        // Delegates to the paged question request with an empty url.
        return getQuestionListPage("", eventId, componentId, sessionId, liveStreamId);
    }

    @Override
    public Single<Question[]> getQaQuestion(final long eventId,
                                            final long componentId,
                                            @Nullable final Long sessionId,
                                            @Nullable final Long liveStreamId,
                                            final long questionId) {
        return eventServiceSingle
                .flatMap(eventService -> {
                    // Same precedence as getQaItem: session first, then live stream, then the
                    // component itself.
                    if (sessionId != null && sessionId > 0) {
                        return eventService.getSessionQaQuestionJsonApi(eventId, componentId, sessionId, questionId).I();
                    } else if (liveStreamId != null && liveStreamId > 0) {
                        return eventService.getLiveStreamQaQuestionJsonApi(eventId, componentId, liveStreamId, questionId).I();
                    }
                    return eventService.getComponentQaQuestionJsonApi(eventId, componentId, questionId).I();
                })
                .flatMap(response -> {
                    // A missing question yields an empty array, never an error.
                    Question question = Question.fromJsonApi(response.get());
                    if (question != null) {
                        return Single.just(ListUtils.arrayOf(question));
                    }
                    return Single.just(new Question[0]);
                });
    }

    @Override
    public Single<QrItem> getQrItem(long eventId, final long componentId) {
        return eventServiceSingle
                .flatMap(eventService -> eventService.getQrItem(eventId, componentId).I())
                .flatMap(response -> {
                    QrItem qrItem = QrItem.fromJsonApi(response.get());
                    // A null QrItem fails the Single with a NullPointerException whose message
                    // carries both ids.
                    if(qrItem != null){
                        Bitmap qrBitmap = EventHelper.generateQr(qrItem.getCode());
                        // If no QR bitmap is produced, the item is still stored, just without an
                        // image string.
                        if(qrBitmap != null){
                            qrItem.setQrImage(EventHelper.bitmapToString(qrBitmap));
                        }
                        // The stored QrItem is what gets emitted, with the encoded image attached
                        // when one was produced.
                        return RealmInteractorImpl.copyToRealmOrUpdateAsync(qrItem);
                    }
                    return Single.error(new NullPointerException("Could not fetch QrItem by eventId: " + eventId + " componentId: " + componentId));
                });
    }

    @Override
    public Single<String> getReferIdentifier() {
        return eventServiceSingle
                .flatMap(eventService -> eventService.getReferIdentifier().I())
                .flatMap(response -> Single.just(response.getIdentifier()));
    }

    @Override
    public Single<Region> getRegion(final long eventId, final long componentId, final long regionId) {
        return eventServiceSingle
                .flatMap(eventService -> eventService.getRegion(eventId, componentId, regionId).I())
                .flatMap(response -> RealmInteractorImpl.copyToRealmOrUpdateAsync(response.getRegion()));
    }

    @Override
    public Single<List<Region>> getRegions(final long eventId, final long componentId) {
        return eventServiceSingle
                .flatMap(eventService -> eventService.getRegions(eventId, componentId).I())
                .flatMap(response -> RealmInteractorImpl.copyToRealmOrUpdateAsync(response.getRegions()));
    }

    @Override
    public Single<String> getRoomId(String latitude, String longitude) {
        // The coordinates are passed through as given, with no parsing or range check here.
        final RoomRequest request = new RoomRequest();

        request.setLatitude(latitude);
        request.setLongitude(longitude);

        return eventServiceSingle
                .flatMap(eventService -> eventService.getRoom(request).I())
                .flatMap(response -> Single.just(response.getRoomId()));
    }

    @Override
    public Single<Session> getSession(final long eventId, final long componentId, final long sessionId) {
        return eventServiceSingle
                .flatMap(eventService -> eventService.getSessionJsonApi(eventId, componentId, sessionId).I())
                .flatMap(sessionJsonApiCarbonBaseDocumentResponse -> {

                    // A document that parses to no session fails the stream instead of writing a
                    // null to Realm.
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
        return fetchAndPrepareSessions(eventId, componentId);
    }

    @Override
    public Single<List<Session>> getSessionsDifference(long eventId, long componentId) {
        // The stored per-component timestamp is read first and then passed on, so only the
        // difference since that point is requested.
        return Single.fromCallable(
                () -> {
                    // A component with no stored timestamp starts from 0L. Errors from this lookup
                    // and from the difference source both end up in sessionsDifferenceError.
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
        // The parsed account goes straight to the Realm write, with no null check like the one
        // getSession makes.
        return eventServiceSingle
                .flatMap(subscriber -> subscriber.getSocialAccount(eventId, componentId, socialAccountId).I())
                .flatMap(socialAccountCarbonBaseDocumentResponse ->
                        RealmInteractorImpl.copyToRealmOrUpdateAsync(SocialAccount.fromJsonApi(socialAccountCarbonBaseDocumentResponse.get())));
    }

    @Override
    public Single<List<SocialAccount>> getSocialAccounts(final long eventId, final long componentId) {
        return eventServiceSingle
                .flatMap(subscriber -> subscriber.getSocialAccounts(eventId, componentId).I())
                .flatMap(socialAccountListCarbonBaseDocumentResponse ->
                        RealmInteractorImpl.copyToRealmOrUpdateAsync(SocialAccount.fromJsonApi(socialAccountListCarbonBaseDocumentResponse)));
    }

    @Override
    public Single<Track> getTrack(final long eventId, final long componentId, final long trackId) {
        return eventServiceSingle
                .flatMap(subscriber -> subscriber.getTrack(eventId, componentId, trackId).I())
                .flatMap(trackResponse ->
                        RealmInteractorImpl.copyToRealmOrUpdateAsync(trackResponse.getTrack()));
    }

    @Override
    public Single<List<Track>> getTracks(final long eventId, final long componentId) {
        return eventServiceSingle
                .flatMap(subscriber -> subscriber.getTracks(eventId, componentId).I())
                .flatMap(trackResponse -> RealmInteractorImpl.copyToRealmOrUpdateAsync(trackResponse.getTracks()));
    }

    @Override
    public Completable getUserSpecificSessionExchangeList(final long eventId, final long componentId) {
        // Errors from the fetch or from the Realm write are routed through exchangeListError.
        return eventServiceSingle
                .flatMap(subscriber -> subscriber.getUserSpecificSessionExchangeList(eventId, componentId).I())
                .flatMap(exchangeListResponse ->
                        RealmInteractorImpl.copyToRealmOrUpdateAsync(SessionExchange.fromJsonApi(exchangeListResponse)))
                .r()
                .onErrorResumeNext(throwable -> exchangeListError(throwable));
    }

    @Override
    public Single<VideoRoomResponse> getVideoRoom(final long eventId, final long componentId, long videoRoomId) {
        return eventServiceSingle
                .flatMap(eventService -> eventService.getVideoRoom(eventId, componentId, videoRoomId).I());
    }

    @Override
    public Single<VideoRoomListResponse> getVideoRoomList(final long eventId, final long componentId) {
        return eventServiceSingle
                .flatMap(eventService -> eventService.getVideoRoomList(eventId, componentId).I());
    }

    @Override
    public Single<List<Question>> getWaitingQaList(final long eventId,
                                                   final long componentId,
                                                   @Nullable final Long sessionId,
                                                   @Nullable final Long liveStreamId) {
        // The URL is built lazily at subscription. For example, eventId 5, componentId 7 and
        // sessionId 9 give
        // "v4/events/5/components/7/sessions/9/question_and_answer/questions/waiting". The same
        // ids with liveStreamId 9 and no session use "/live_streams/9" instead. With neither id,
        // the path is "v4/events/5/components/7/qa_item/question_and_answer/questions/waiting".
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
        return eventServiceSingle
                .flatMap(eventService -> eventService.getWebItem(eventId, componentId).I())
                .flatMap(response ->
                        RealmInteractorImpl.copyToRealmOrUpdateAsync(WebItem.fromJsonApi(response.get())));
    }

    /**
     * After this unregister call, the bus delivers no more events to this instance. The method
     * shares the instance monitor with the other synchronized methods.
     */
    @Subscribe
    protected synchronized void handleClearSessionEvent(ClearSessionEvent clearSessionEvent) {
        Logger.info(TAG, "handleClearSessionEvent() called with: clearSessionEvent = [" + clearSessionEvent + "]");
        EVENT_BUS_MANAGER.unregister(this);
    }

    @Subscribe
    protected synchronized void handleRemoveChangeListenerEvent(
            RemoveChangeListenerEvent removeChangeListenerEvent) {
        Logger.info(TAG, "handleRemoveChangeListenerEvent() called with: removeChangeListenerEvent = [" + removeChangeListenerEvent + "]");
        // Disposables tied to the event are cleared before the global-update ones, and the stored
        // event ids are cleared last.
        clearDisposableEventDependent();
        clearDisposableGlobalUpdate();
        clearEventIds();
    }

    @Override
    public synchronized Completable handleSessionReminders() {
        // The lock covers only building the Completable. The reminder work runs later, on
        // subscription, outside this monitor.
        return RealmInteractorImpl.getRealmInstance()
                .flatMapCompletable(this::handleSessionReminders);
    }

    @Override
    public Single<Boolean> hasCommunity(final Realm realm) {
        // True when the query matches at least one row, and false for an empty result.
        return getCommunityQuery(realm)
                .flatMap(query -> Single.just(query.count()))
                .map(count -> count > 0);
    }

    @Override
    public Single<Boolean> hasCurrentAndUpcomingEvent(final Realm realm) {
        return getCurrentAndUpcomingEventQuery(realm)
                .flatMap(query -> Single.just(query.count()))
                .map(count -> count > 0);
    }

    @Override
    public Single<Boolean> hasPastEvent(final Realm realm) {
        return getPastEventQuery(realm)
                .flatMap(query -> Single.just(query.count()))
                .map(count -> count > 0);
    }

    @Override
    public Single<User> joinEvent(final Event event, String password) {
        // The event must be non-null because its id is read when the request is built. The steps
        // run in order: join response, then attendee, then user.
        return eventServiceSingle
                .flatMap(eventService -> {
                    JoinEventRequest joinEventRequest = new JoinEventRequest();
                    joinEventRequest.setPassphrase(password);
                    return eventService.joinEvent(event.getId(), joinEventRequest).I();
                })
                .flatMap(this::joinEventResponse)
                .flatMap(user -> joinEventAttendee(event, user))
                .flatMap(jsonApiAttendee -> joinEventUser(jsonApiAttendee));
    }

    @Override
    public Single<Event> loadEventCompletely(final long eventId) {
        // Delegates with the second argument set to false.
        return loadEventCompletely(eventId, false);
    }

    @Override
    public Completable preCheckAccessCodeDialog() {
        // Both pre-check calls feed their response to handleAccessAttemptResponse, which decides
        // whether the Completable succeeds.
        return eventServiceSingle
                .flatMap(eventService -> eventService.preCheckAccessCodeDialog().I())
                .flatMapCompletable(response -> handleAccessAttemptResponse(response));
    }

    @Override
    public Completable preCheckEventCodeDialog(final long eventId) {
        return eventServiceSingle
                .flatMap(eventService -> eventService.preCheckEventCodeDialog(eventId).I())
                .flatMapCompletable(response -> handleAccessAttemptResponse(response));
    }

    /**
     * The deletions run inside a Realm transaction. A missing component logs a warning and
     * completes without deleting anything.
     */
    @Override
    public synchronized Completable removeComponentMembers(final long componentId) {
        Logger.info(TAG, "removeComponentMembers() called with: componentId = [" + componentId + "]");
        return RealmInteractorImpl.continueWithRealmTransaction(new OnAsyncSetter<Realm>() {
            @Override
            public void onObjectResult(Realm realm) {
                Component component = RealmInteractorImpl.getRealmObjectById(realm, Component.class, componentId);
                if (component == null) {
                    Logger.warn(TAG, "removeComponentMembers: component is null with id: " + componentId);
                    return;
                }
                // The id is taken from the stored component, not from the parameter, and all
                // queries below use it.
                int componentType = component.getTypeId();
                long id = component.getId();
                // delete the locally stored items that belong to this component's type
                switch (componentType) {
                    case 1:
                        RealmResults<Description> realmDescriptions = getComponentItemsQuery(Description.class, realm, id).findAll();
                        // The emptiness check means deleteCascade is never called with an empty
                        // result set.
                        if (ListUtils.isNotEmptyCollection(realmDescriptions))
                            RealmInteractorImpl.deleteCascade(realm, realmDescriptions);
                        return;
                    case 2:
                        // Only tracks with isNoTrack false are deleted. Tracks flagged isNoTrack
                        // stay in the store.
                        RealmResults<Track> realmTracks = getComponentItemsQuery(Track.class, realm, id).equalTo("isNoTrack", false).findAll();
                        if (ListUtils.isNotEmptyCollection(realmTracks))
                            RealmInteractorImpl.deleteCascade(realm, realmTracks);
                        RealmResults<Session> realmSessions = getComponentItemsQuery(Session.class, realm, id).findAll();
                        if (ListUtils.isNotEmptyCollection(realmSessions))
                            RealmInteractorImpl.deleteCascade(realm, realmSessions);
                        // Type 2 also drops the component's reminders and attendee holders, and
                        // this happens after its tracks and sessions have been deleted.
                        ReminderHelper.deleteRemindersByComponent(realm, id);
                        attendeeHolderInteractor.removeWholeComponentAttendeeHolders(realm, id);
                        return;
                    case 3:
                        // Type 3 hands all of its cleanup to removeComponentAttendees.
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
                    // Types 6, 8 and 14 share one cleanup path: non-placeholder tracks first, then
                    // items.
                    case 8:
                    case 14:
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
                        // Type 7 also removes the component's mini attendees once its posts are
                        // gone.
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
                        // Break ends the switch here the same way the returns above do, since no
                        // code follows it.
                        break;
                    // Any type not listed above, such as 12, is only logged, and its stored
                    // members are left in place.
                    default:
                        Logger.debug(TAG, "removeComponentMembers: componentType was not handled: " + componentType);
                }
            }
        });
    }
}
