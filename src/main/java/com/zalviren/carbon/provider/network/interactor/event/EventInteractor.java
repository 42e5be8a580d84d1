/*
 * Declares the event operations as RxJava Singles and Completables, plus two methods that hand
 * back a RealmQuery or a Firebase DatabaseReference directly. Methods without a Realm parameter
 * are keyed by event, component and item ids. Methods that take a Realm return RealmResults or
 * RealmQuery bound to that instance, so they can be used only on its thread and while it stays
 * open. Many names are overloaded, with the longer forms adding a filter, a sort flag, a progress
 * setter or a Realm. Some load, check and removal methods also take an
 * OnAsyncSetter<EventProgress>, which is a channel separate from the returned stream.
 */
package com.zalviren.carbon.provider.network.interactor.event;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;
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
import com.zalviren.carbon.model.entity.QrItem;
import com.zalviren.carbon.model.entity.Question;
import com.zalviren.carbon.model.entity.QuestionAndAnswer;
import com.zalviren.carbon.model.entity.Region;
import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.model.entity.SocialAccount;
import com.zalviren.carbon.model.entity.Track;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.model.entity.WebItem;
import com.zalviren.carbon.model.entity.jsonapi.PaginationHolder;
import com.zalviren.carbon.model.realm.RealmFeaturedEvents;
import com.zalviren.carbon.model.realm.RealmMyEvents;
import com.zalviren.carbon.model.response.PollAnswersResponse;
import com.zalviren.carbon.model.response.PollListResponse;
import com.zalviren.carbon.model.response.PollResponse;
import com.zalviren.carbon.model.response.VideoRoomListResponse;
import com.zalviren.carbon.model.response.VideoRoomResponse;
import com.zalviren.carbon.model.response.WatcherResponse;
import com.google.firebase.database.DatabaseReference;
import com.drarerex.frame.provider.widget.OnAsyncSetter;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Event data: loads events and their components from the backend into Realm, reads them back
 * for the screens, and keeps them fresh through the realtime database.
 */
public interface EventInteractor {

    /**
     * Either sessionId or liveStreamId may be null, so a question can be asked at component level
     * with neither; the Single emits the resulting Question.
     */
    Single<Question> askQuestion(String questionText, boolean anonymous, long eventId, long componentId, @Nullable Long sessionId, @Nullable Long liveStreamId);

    Single<String> checkAppVersion();

    /**
     * Emits a pair, so the caller gets a Boolean together with an Event in one result, while
     * EventProgress values go to the setter instead of the stream.
     */
    Single<Pair<Boolean, Event>> checkBadgeUpdate(long eventId, OnAsyncSetter<EventProgress> setter);

    /**
     * Uses the same setter channel as checkBadgeUpdate, but the Single carries only a Boolean.
     */
    Single<Boolean> checkHardRefresh(long eventId, OnAsyncSetter<EventProgress> onAsyncSetter);

    Completable checkHasCommunity();

    Completable contactPlanner(long eventId, String email);

    /**
     * Ids arrive as a Set, so a caller cannot pass the same id twice in one request;
     * fetchSessionList takes its ids the same way.
     */
    Single<List<Item>> fetchItemList(long eventId, Set<Long> idSet);

    Single<List<Session>> fetchSessionList(long eventId, Set<Long> idSet);

    Single<Announcement> getAnnouncement(long eventId, long componentId, long announcementId);

    Single<List<Announcement>> getAnnouncements(long eventId, long componentId);

    Single<Attendee> getAttendee(long eventId, long attendeeId);

    /**
     * Takes the page as a URL string, while the two later overloads describe the page with flags,
     * ids and filters instead; all three emit a PaginationHolder around the attendee list.
     */
    Single<PaginationHolder<List<Attendee>>> getAttendeeListPage(String pageUrl, long eventId, long componentId);

    /**
     * The RealmResults are live and belong to the passed Realm, so they must be read on that
     * Realm's thread and become invalid once it is closed; this holds for every method here that
     * takes a Realm.
     */
    Single<RealmResults<Event>> getCommunityList(Realm realm);

    Single<Component> getComponent(long eventId, long componentId);

    Single<RealmResults<Announcement>> getComponentAnnouncements(Realm realm, long componentId);

    Single<RealmResults<Attendee>> getComponentAttendees(Realm realm, long componentId);

    /**
     * Unlike getComponentAttendees, this takes no Realm and emits an ArrayList, which does not
     * update itself when stored data changes; getComponentSessionsCopy works the same way.
     */
    Single<ArrayList<Attendee>> getComponentAttendeesCopy(long componentId);

    Single<RealmResults<Item>> getComponentItems(Realm realm, long componentId);

    Single<RealmResults<LiveStream>> getComponentLiveStreamList(Realm realm, long componentId);

    /**
     * Map is the entity imported from the model package, not java.util.Map; this method emits a
     * List even though it takes a Realm.
     */
    Single<List<Map>> getComponentMaps(Realm realm, long componentId);

    Single<RealmResults<Post>> getComponentPosts(Realm realm, long componentId);

    Single<RealmResults<Region>> getComponentRegions(Realm realm, long componentId);

    Single<RealmResults<Session>> getComponentSessions(Realm realm, long componentId);

    Single<ArrayList<Session>> getComponentSessionsCopy(long componentId);

    Single<RealmResults<SocialAccount>> getComponentSocialAccountList(Realm realm, long componentId);

    Single<RealmResults<Track>> getComponentTracks(Realm realm, long componentId);

    Single<RealmResults<WebItem>> getComponentWebItems(Realm realm, long componentId);

    Single<List<Component>> getComponents(long eventId);

    /**
     * Returns the query itself rather than a Single, so the caller can add conditions or sorting
     * before running it on the Realm's thread.
     */
    RealmQuery<Component> getComponentsQuery(Realm realm, long eventId);

    Single<RealmResults<Event>> getCurrentAndUpcomingEventList(Realm realm);

    /**
     * A call with no arguments resolves to this method rather than to the varargs overload,
     * because Java matches fixed-arity methods first.
     */
    DatabaseReference getDatabaseReferenceEventDependent();

    Single<RealmResults<Announcement>> getEventAnnouncements(Realm realm, long eventId);

    Single<RealmResults<Attendee>> getEventAttendees(Realm realm, long eventId);

    Single<RealmQuery<Attendee>> getEventAttendeesQuery(Realm realm, long eventId);

    Single<RealmResults<Badge>> getEventBadges(Realm realm, long eventId);

    Single<Event> getEventDetail(long eventId);

    /**
     * Here the int is the current user's role, but in the four-argument overload it is a track id,
     * so the value passed must match the overload chosen.
     */
    Single<RealmResults<Item>> getEventItems(Realm realm, long eventId, int currentUserRole);

    /**
     * Takes the Event object rather than its id.
     */
    Single<Description> getEventOverview(Event event);

    Single<RealmResults<Session>> getEventSessions(Realm realm, long eventId);

    Single<List<Event>> getEvents();

    Single<List<Event>> getFeaturedEvents();

    /**
     * Takes a Realm yet emits an ArrayList; the int is called itemLength here and userStateId in
     * the overload that adds a holderId.
     */
    Single<ArrayList<Attendee>> getHolderAttendeesCopy(Realm realm, int itemLength, long currentUserId);

    Single<Item> getItem(long eventId, long componentId, long itemId);

    Single<List<Item>> getItems(long eventId, long componentId);

    Single<List<Item>> getItemsDifference(long eventId, long componentId);

    Single<LiveStream> getLiveStream(long eventId, long liveStreamId);

    Single<Map> getMap(long eventId, long componentId, long mapId);

    Single<List<Map>> getMaps(long eventId, long componentId);

    Single<Attendee> getMyAttendee(long eventId, long componentId);

    Single<List<Event>> getMyEvents();

    Single<RealmResults<Event>> getPastEventList(Realm realm);

    /**
     * sessionId and liveStreamId are boxed Long values, so null can be passed for either; the same
     * holds for getPollAnswers and getPollList.
     */
    Single<PollResponse> getPoll(long eventId, long groupId, Long sessionId, Long liveStreamId, long pollId);

    Single<PollAnswersResponse> getPollAnswers(long eventId, long groupId, Long sessionId, Long liveStreamId);

    Single<PollListResponse> getPollList(long eventId, long groupId, Long sessionId, Long liveStreamId);

    Single<Post> getPost(long eventId, long componentId, long postId);

    Single<PaginationHolder<List<Post>>> getPostList(String url, long eventId, long componentId);

    /**
     * Emits an array rather than a List, as getQaQuestion also does.
     */
    Single<QuestionAndAnswer[]> getQaItem(long eventId, long componentId, @Nullable Long sessionId, @Nullable Long liveStreamId);

    Single<PaginationHolder<List<Question>>> getQaList(long eventId, long componentId, Long sessionId, Long liveStreamId);

    Single<Question[]> getQaQuestion(long eventId, long componentId, @Nullable Long sessionId, @Nullable Long liveStreamId, long questionId);

    Single<QrItem> getQrItem(long eventId, long componentId);

    Single<String> getReferIdentifier();

    Single<Region> getRegion(long eventId, long componentId, long regionId);

    Single<List<Region>> getRegions(long eventId, long componentId);

    Single<String> getRoomId(String latitude, String longitude);

    Single<Session> getSession(long eventId, long componentId, long sessionId);

    Single<List<Session>> getSessions(long eventId, long componentId);

    Single<List<Session>> getSessionsDifference(long eventId, long componentId);

    Single<SocialAccount> getSocialAccount(long eventId, long componentId, long socialAccountId);

    Single<List<SocialAccount>> getSocialAccounts(long eventId, long componentId);

    Single<Track> getTrack(long eventId, long componentId, long trackId);

    Single<List<Track>> getTracks(long eventId, long componentId);

    /**
     * Completes without emitting data, so the caller sees only success or failure.
     */
    Completable getUserSpecificSessionExchangeList(long eventId, long componentId);

    Single<VideoRoomResponse> getVideoRoom(long eventId, long componentId, long videoRoomId);

    Single<VideoRoomListResponse> getVideoRoomList(long eventId, long componentId);

    Single<List<Question>> getWaitingQaList(long eventId, long componentId, @Nullable Long sessionId, @Nullable Long liveStreamId);

    Single<WebItem> getWebItem(long eventId, long componentId);

    /**
     * The overloads below add a Realm, a single session id, or a Realm together with a nullable
     * component id.
     */
    Completable handleSessionReminders();

    Single<Boolean> hasCommunity(Realm realm);

    Single<Boolean> hasCurrentAndUpcomingEvent(Realm realm);

    Single<Boolean> hasPastEvent(Realm realm);

    Single<User> joinEvent(Event event, String password);

    /**
     * Three overloads add addToMyEvents, a progress setter, or both; each emits the loaded Event.
     */
    Single<Event> loadEventCompletely(long eventId);

    Completable preCheckAccessCodeDialog();

    Completable preCheckEventCodeDialog(long eventId);

    /**
     * The removal methods return Completable, so success shows only as completion;
     * removeEventCompletely also has an overload that takes a progress setter.
     */
    Completable removeComponentMembers(long componentId);

    Completable removeComponentWithItsMembers(long componentId);

    Completable removeEventCompletely(long eventId);

    Single<List<Event>> search(String query, String type, int page);

    Single<Event> searchWithAccessCode(String accessCode);

    /**
     * Two overloads extend this with a rating string plus either an event id, or a review id and a
     * sender.
     */
    Completable sendAppReview(boolean positive, String feedback);

    Single<WatcherResponse> sendStreamWatcher(String streamId, long eventId);

    /**
     * pollId and optionId are boxed, so the compiler accepts null for them.
     */
    Single<PollResponse> submitPollAnswer(long eventId, long componentId, Long sessionId, Long liveStreamId, Long pollId, Long optionId);

    Completable subscribeToEvent(long eventId);

    Completable unsubscribeFromEvent(long eventId);

    Single<PaginationHolder<List<Attendee>>> getAttendeeListPage(boolean fromCheckIn, long value, long eventId, String attendeeType);

    /**
     * A call such as getComponentPosts(realm, 1L, 2) resolves to this overload; adding a fourth
     * long argument selects the overload with filter and filterId.
     */
    Single<RealmResults<Post>> getComponentPosts(Realm realm, long componentId, int memberId);

    RealmQuery<Component> getComponentsQuery(Realm realm, long eventId, boolean isComponentUser);

    DatabaseReference getDatabaseReferenceEventDependent(@Nullable String... baseKeys);

    Single<RealmResults<Announcement>> getEventAnnouncements(Realm realm, long eventId, boolean isBroadcasting);

    Single<RealmResults<Attendee>> getEventAttendees(Realm realm, long eventId, boolean sortByOrderValue);

    Single<RealmQuery<Attendee>> getEventAttendeesQuery(Realm realm, long eventId, boolean sortByOrderValue);

    Single<RealmResults<Item>> getEventItems(Realm realm, long eventId, int trackId, boolean isTextOfItemSelected);

    Single<RealmResults<Session>> getEventSessions(Realm realm, long eventId, boolean withoutDate);

    Single<List<Event>> getEvents(boolean useOfflineCache);

    Single<ArrayList<Attendee>> getHolderAttendeesCopy(Realm realm, int userStateId, long currentUserId, long holderId);

    /**
     * page and page_size may be null.
     */
    Single<PaginationHolder<List<Question>>> getQaList(long eventId, long filterHolderId , @Nullable Long page, @Nullable Long page_size, String filter);

    Single<Event> loadEventCompletely(long id, boolean addToMyEvents);

    Completable removeEventCompletely(long eventId, OnAsyncSetter<EventProgress> eventProgressOnAsyncSetter);

    /**
     * badges may be null.
     */
    Single<PaginationHolder<List<Attendee>>> getAttendeeListPage(boolean isConnections, long eventId, long nextAttendeeId, String filter, boolean allEvents, @Nullable List<Badge> badges, int connectionItems);

    Single<RealmResults<Post>> getComponentPosts(Realm configuredRealm, long holderId, int filter, long filterId);

    Single<Event> loadEventCompletely(long id, OnAsyncSetter<EventProgress> eventProgressOnAsyncSetter);

    Completable handleSessionReminders(Realm realm);

    Single<Event> loadEventCompletely(long eventId, boolean addToMyEvents, OnAsyncSetter<EventProgress> eventProgressOnAsyncSetter );

    /**
     * Shares its name with getComponents(eventId) but reads RealmResults from the passed Realm.
     */
    Single<RealmResults<Component>> getComponents(Realm configuredRealm, long eventId);

    Completable handleSessionReminders(long sessionId);

    Completable sendAppReview(boolean goodFlag, String comment, String rating, long eventId);

    /**
     * Emits RealmMyEvents rows, a different type from the Event list of getMyEvents();
     * getFeaturedEvents(Realm) likewise emits RealmFeaturedEvents.
     */
    Single<RealmResults<RealmMyEvents>> getMyEvents(Realm realm);

    Completable sendAppReview(boolean goodFlag, long reviewId, String comment, String rating, long sender);

    Single<RealmResults<RealmFeaturedEvents>> getFeaturedEvents(Realm realm);

    Completable handleSessionReminders(Realm realm, @Nullable Long componentId);
}
