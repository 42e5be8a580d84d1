/*
 * Declares a Retrofit interface, so Retrofit generates the implementation and each method builds
 * one HTTP request from its annotations. Path templates are filled from the @Path arguments,
 * @Query arguments are appended (a null one is left out), any @Body is serialized by the
 * converter, and the reply is parsed into the declared response type. Paths have no leading slash,
 * so they resolve against the base URL of the Retrofit instance that creates the service. Each
 * result is an RxJava Observable, and the request goes out only when a caller subscribes. Q&A and
 * polls come in three parallel forms (component, session, live stream) that share body and
 * response types and differ only in the path segment before question_and_answer or polls.
 */
package com.zalviren.carbon.provider.network.service

import com.zalviren.carbon.model.entity.jsonapi.AttendeeJsonApi
import com.zalviren.carbon.model.entity.jsonapi.ComponentJsonApi
import com.zalviren.carbon.model.entity.jsonapi.EventJsonApi
import com.zalviren.carbon.model.entity.jsonapi.ItemExchangeJsonApi
import com.zalviren.carbon.model.entity.jsonapi.ItemJsonApi
import com.zalviren.carbon.model.entity.jsonapi.MidiEventJsonApi
import com.zalviren.carbon.model.entity.jsonapi.PostJsonApi
import com.zalviren.carbon.model.entity.jsonapi.QrItemJsonApi
import com.zalviren.carbon.model.entity.jsonapi.QuestionAndAnswerJsonApi
import com.zalviren.carbon.model.entity.jsonapi.QuestionJsonApi
import com.zalviren.carbon.model.entity.jsonapi.SessionExchangeJsonApi
import com.zalviren.carbon.model.entity.jsonapi.SessionJsonApi
import com.zalviren.carbon.model.entity.jsonapi.SocialAccountJsonApi
import com.zalviren.carbon.model.entity.jsonapi.WallUserSpecificJsonApi
import com.zalviren.carbon.model.entity.jsonapi.WebItemJsonApi
import com.zalviren.carbon.model.request.ContactPlannerRequest
import com.zalviren.carbon.model.request.JoinEventRequest
import com.zalviren.carbon.model.request.QARequest
import com.zalviren.carbon.model.request.ReviewRequest
import com.zalviren.carbon.model.request.RoomRequest
import com.zalviren.carbon.model.request.VotePollRequest
import com.zalviren.carbon.model.request.WatcherRequest
import com.zalviren.carbon.model.response.AnnouncementResponse
import com.zalviren.carbon.model.response.AttendeeResponse
import com.zalviren.carbon.model.response.BaseResponse
import com.zalviren.carbon.model.response.CarbonArrayDocument
import moe.banana.jsonapi2.ResourceIdentifier
import com.zalviren.carbon.model.response.CarbonObjectDocument
import com.zalviren.carbon.model.response.DescriptionResponse
import com.zalviren.carbon.model.response.EventListResponse
import com.zalviren.carbon.model.response.LiveStreamResponse
import com.zalviren.carbon.model.response.MapResponse
import com.zalviren.carbon.model.response.PollAnswersResponse
import com.zalviren.carbon.model.response.PollListResponse
import com.zalviren.carbon.model.response.PollResponse
import com.zalviren.carbon.model.response.ReferIdentifierResponse
import com.zalviren.carbon.model.response.RegionResponse
import com.zalviren.carbon.model.response.RoomResponse
import com.zalviren.carbon.model.response.TrackResponse
import com.zalviren.carbon.model.response.VersionCheckResponse
import com.zalviren.carbon.model.response.VideoRoomListResponse
import com.zalviren.carbon.model.response.VideoRoomResponse
import com.zalviren.carbon.model.response.WatcherResponse
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Events and what hangs under them. Methods taking a url get the relative path the interactor
 * builds (with its page or timestamp query); the others name their path here.
 */
interface EventService {

    // app

    @GET("v4/apps/{app_id}/version")
    fun checkAppVersion(@Path("app_id") appId: Int): Observable<VersionCheckResponse>

    /**
     * The body is listed before the app id, but Retrofit matches arguments by their annotations,
     * not their position, so this order does not change the request.
     */
    @POST("v4/apps/{app_id}/reviews")
    fun sendAppReview(@Body reviewRequest: ReviewRequest, @Path("app_id") appId: Int): Observable<BaseResponse>

    /**
     * No user id is passed; the path's me segment stands where an id would go.
     */
    @GET("v4/users/me/refer_identifier")
    fun getReferIdentifier(): Observable<ReferIdentifierResponse>

    /**
     * Declared as a POST: the room is asked for by sending the RoomRequest fields as the body, and
     * the reply is parsed as RoomResponse.
     */
    @POST("v4/rooms")
    fun getRoom(@Body roomRequest: RoomRequest): Observable<RoomResponse>

    /**
     * The Observable is cold, so each subscription sends another POST. A caller that retries or
     * resubscribes therefore posts the watcher again.
     */
    @POST("v4/stream_watchers")
    fun sendStreamWatcher(@Body watcherRequest: WatcherRequest): Observable<WatcherResponse>

    // events

    @GET
    fun getEventListJsonApi(@Url url: String): Observable<CarbonArrayDocument<MidiEventJsonApi>>

    /**
     * Same request shape and result type as getEventListJsonApi. Only the url the caller passes
     * decides which events come back.
     */
    @GET
    fun getMyEventListJsonApi(@Url url: String): Observable<CarbonArrayDocument<MidiEventJsonApi>>

    /**
     * Unlike the url-based lists, this has a fixed path and no page parameter, and it parses into
     * the plain EventListResponse rather than a JSON:API document.
     */
    @GET("v4/events/featured")
    fun getFeaturedEvents(): Observable<EventListResponse>

    /**
     * query and type may be null, and Retrofit then drops that parameter. For example,
     * search(null, null, 2) requests v4/events/search?page=2. page is a non-null Int, so it is
     * always sent.
     */
    @GET("v4/events/search")
    fun search(
        @Query("query") query: String?,
        @Query("type") type: String?,
        @Query("page") page: Int
    ): Observable<EventListResponse>

    /**
     * Same endpoint as search, but only access_code is sent; query, type and page are not on this
     * request.
     */
    @GET("v4/events/search")
    fun searchWithAccessCode(@Query("access_code") accessCode: String): Observable<EventListResponse>

    // A document without data, whose errors say when the attempts are used up.
    @GET("v4/events/access_code/pre_check")
    fun preCheckAccessCodeDialog(): Observable<CarbonObjectDocument<ResourceIdentifier>>

    /**
     * Per-event form of preCheckAccessCodeDialog, with the same data-less document type and the
     * event id placed in the path.
     */
    @GET("v4/events/{event_id}/pre_check")
    fun preCheckEventCodeDialog(@Path("event_id") eventId: Long): Observable<CarbonObjectDocument<ResourceIdentifier>>

    /**
     * The Long id is written into the path as decimal text, so eventId 42 requests v4/events/42.
     */
    @GET("v4/events/{event_id}")
    fun getEventJsonApi(@Path("event_id") eventId: Long): Observable<CarbonObjectDocument<EventJsonApi>>

    /**
     * Same event path with /overview appended, but parsed as DescriptionResponse rather than a
     * JSON:API document.
     */
    @GET("v4/events/{event_id}/overview")
    fun getEventOverview(@Path("event_id") eventId: Long): Observable<DescriptionResponse>

    /**
     * The JoinEventRequest is sent as the body, and the outcome of joining is parsed as an
     * AttendeeResponse.
     */
    @POST("v4/events/{event_id}/join")
    fun joinEvent(
        @Path("event_id") eventId: Long,
        @Body joinEventRequest: JoinEventRequest
    ): Observable<AttendeeResponse>

    /**
     * Parsed into BaseResponse, the same general type that sendAppReview returns.
     */
    @POST("v4/events/{event_id}/contact_planner")
    fun contactPlanner(
        @Path("event_id") eventId: Long,
        @Body contactPlannerRequest: ContactPlannerRequest
    ): Observable<BaseResponse>

    // components

    @GET("v4/events/{event_id}/components")
    fun getComponents(@Path("event_id") eventId: Long): Observable<CarbonArrayDocument<ComponentJsonApi>>

    /**
     * Single-component form of getComponents: both ids go into the path, and the reply is an
     * object document instead of an array document.
     */
    @GET("v4/events/{event_id}/components/{component_id}")
    fun getComponent(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long
    ): Observable<CarbonObjectDocument<ComponentJsonApi>>

    // attendees

    @GET
    fun getAttendeeListJsonApi(
        @Url url: String,
        @Query("fields") fields: String?,
        @Query("badge_ids") selectedBadgeIds: String?,
        @Query("sort") sort: String?,
        @Query("selected_track") selectedTrack: Boolean?
    ): Observable<CarbonArrayDocument<AttendeeJsonApi>>

    /**
     * Both ids are required path values; the attendee is looked up inside the given event.
     */
    @GET("v4/events/{event_id}/attendees/{attendee_id}")
    fun getAttendeeJsonApi(
        @Path("event_id") eventId: Long,
        @Path("attendee_id") attendeeId: Long
    ): Observable<CarbonObjectDocument<AttendeeJsonApi>>

    /**
     * Same path as getAttendeeJsonApi with the literal me in place of an attendee id, so the
     * caller needs no attendee id of its own.
     */
    @GET("v4/events/{event_id}/attendees/me")
    fun getMyAttendeeJsonApi(@Path("event_id") eventId: Long): Observable<CarbonObjectDocument<AttendeeJsonApi>>

    // announcements

    @GET("v4/events/{event_id}/components/{component_id}/announcements")
    fun getAnnouncements(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long
    ): Observable<AnnouncementResponse>

    /**
     * Returns the same AnnouncementResponse type as the list call getAnnouncements, so a single
     * announcement is read from the same wrapper.
     */
    @GET("v4/events/{event_id}/components/{component_id}/announcements/{announcement_id}")
    fun getAnnouncement(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long,
        @Path("announcement_id") announcementId: Long
    ): Observable<AnnouncementResponse>

    // social accounts

    @GET("v4/events/{event_id}/components/{component_id}/social_accounts")
    fun getSocialAccounts(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long
    ): Observable<CarbonArrayDocument<SocialAccountJsonApi>>

    /**
     * One account as an object document, where getSocialAccounts returns an array document of the
     * same entity.
     */
    @GET("v4/events/{event_id}/components/{component_id}/social_accounts/{social_account_id}")
    fun getSocialAccount(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long,
        @Path("social_account_id") socialAccountId: Long
    ): Observable<CarbonObjectDocument<SocialAccountJsonApi>>

    // items

    @GET
    fun getItemListJsonApi(@Url url: String): Observable<CarbonArrayDocument<ItemJsonApi>>

    /**
     * Same request and result type as getItemListJsonApi. Only the url the caller builds differs.
     */
    @GET
    fun getUnknownItemListJsonApi(@Url url: String): Observable<CarbonArrayDocument<ItemJsonApi>>

    /**
     * Event, component and item ids nest in that order in the path, and all three are required.
     */
    @GET("v4/events/{event_id}/components/{component_id}/items/{item_id}")
    fun getItemJsonApi(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long,
        @Path("item_id") itemId: Long
    ): Observable<CarbonObjectDocument<ItemJsonApi>>

    /**
     * The fixed segment user_specific sits where an item id would go in getItemJsonApi. Because it
     * has its own template, it returns ItemExchangeJsonApi entries rather than items.
     */
    @GET("v4/events/{event_id}/components/{component_id}/items/user_specific")
    fun getUserSpecificItemExchangeList(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long
    ): Observable<CarbonArrayDocument<ItemExchangeJsonApi>>

    // sessions and tracks

    @GET
    fun getSessionListJsonApi(@Url url: String): Observable<CarbonArrayDocument<SessionJsonApi>>

    /**
     * Same request and result type as getSessionListJsonApi. Only the url the caller builds
     * differs.
     */
    @GET
    fun getUnknownSessionListJsonApi(@Url url: String): Observable<CarbonArrayDocument<SessionJsonApi>>

    /**
     * Nests event, component and session ids the same way getItemJsonApi nests items.
     */
    @GET("v4/events/{event_id}/components/{component_id}/sessions/{session_id}")
    fun getSessionJsonApi(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long,
        @Path("session_id") sessionId: Long
    ): Observable<CarbonObjectDocument<SessionJsonApi>>

    /**
     * Session counterpart of getUserSpecificItemExchangeList: user_specific takes the place of a
     * session id, and SessionExchangeJsonApi entries come back.
     */
    @GET("v4/events/{event_id}/components/{component_id}/sessions/user_specific")
    fun getUserSpecificSessionExchangeList(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long
    ): Observable<CarbonArrayDocument<SessionExchangeJsonApi>>

    /**
     * Tracks are read through TrackResponse, not JSON:API documents, for both this list call and
     * getTrack.
     */
    @GET("v4/events/{event_id}/components/{component_id}/tracks")
    fun getTracks(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long
    ): Observable<TrackResponse>

    /**
     * Returns the same TrackResponse type as getTracks, with the track id added to the path.
     */
    @GET("v4/events/{event_id}/components/{component_id}/tracks/{track_id}")
    fun getTrack(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long,
        @Path("track_id") trackId: Long
    ): Observable<TrackResponse>

    // wall

    @GET("v4/events/{event_id}/components/{component_id}/posts/user_specific")
    fun getUserSpecificWall(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long
    ): Observable<CarbonObjectDocument<WallUserSpecificJsonApi>>

    /**
     * A url-built list like the other list calls; getPostJsonApi below fetches a single post by
     * id.
     */
    @GET
    fun getPostListJsonApi(@Url url: String): Observable<CarbonArrayDocument<PostJsonApi>>

    /**
     * One post as an object document, located by event, component and post ids.
     */
    @GET("v4/events/{event_id}/components/{component_id}/posts/{post_id}")
    fun getPostJsonApi(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long,
        @Path("post_id") postId: Long
    ): Observable<CarbonObjectDocument<PostJsonApi>>

    // other components

    @GET("v4/events/{event_id}/components/{component_id}/web_item")
    fun getWebItem(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long
    ): Observable<CarbonObjectDocument<WebItemJsonApi>>

    /**
     * The path has no item id, so the component alone selects which QR item comes back as a single
     * object document.
     */
    @GET("v4/events/{event_id}/components/{component_id}/qr_item")
    fun getQrItem(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long
    ): Observable<CarbonObjectDocument<QrItemJsonApi>>

    /**
     * Maps use MapResponse for both the list and the single map in getMap.
     */
    @GET("v4/events/{event_id}/components/{component_id}/maps")
    fun getMaps(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long
    ): Observable<MapResponse>

    /**
     * Same MapResponse type as getMaps, with the map id added to the path.
     */
    @GET("v4/events/{event_id}/components/{component_id}/maps/{map_id}")
    fun getMap(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long,
        @Path("map_id") mapId: Long
    ): Observable<MapResponse>

    /**
     * Regions use RegionResponse for both the list and getRegion.
     */
    @GET("v4/events/{event_id}/components/{component_id}/regions")
    fun getRegions(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long
    ): Observable<RegionResponse>

    /**
     * Same RegionResponse type as getRegions, with the region id added to the path.
     */
    @GET("v4/events/{event_id}/components/{component_id}/regions/{region_id}")
    fun getRegion(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long,
        @Path("region_id") regionId: Long
    ): Observable<RegionResponse>

    /**
     * This path hangs the live stream directly under the event, with no component id. The
     * live-stream Q&A and poll paths below do include the component id.
     */
    @GET("v4/events/{event_id}/live_streams/{live_stream_id}")
    fun getLiveStream(
        @Path("event_id") eventId: Long,
        @Path("live_stream_id") liveStreamId: Long
    ): Observable<LiveStreamResponse>

    // video rooms

    @GET("v4/events/{event_id}/components/{component_id}/video_rooms")
    fun getVideoRoomList(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long
    ): Observable<VideoRoomListResponse>

    /**
     * Single room under the same event and component path as getVideoRoomList, parsed as
     * VideoRoomResponse.
     */
    @GET("v4/events/{event_id}/components/{component_id}/video_rooms/{video_room_id}")
    fun getVideoRoom(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long,
        @Path("video_room_id") videoRoomId: Long
    ): Observable<VideoRoomResponse>

    // Q&A

    @GET("v4/events/{event_id}/components/{component_id}/qa_item/question_and_answer")
    fun getComponentQAItemJsonApi(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long
    ): Observable<CarbonObjectDocument<QuestionAndAnswerJsonApi>>

    /**
     * Session form of getComponentQAItemJsonApi: the session segment replaces qa_item, and the
     * reply type is the same.
     */
    @GET("v4/events/{event_id}/components/{component_id}/sessions/{session_id}/question_and_answer")
    fun getSessionQAItemJsonApi(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long,
        @Path("session_id") sessionId: Long
    ): Observable<CarbonObjectDocument<QuestionAndAnswerJsonApi>>

    /**
     * Live-stream form of the same Q&A document. Here the live stream sits under a component,
     * unlike getLiveStream.
     */
    @GET("v4/events/{event_id}/components/{component_id}/live_streams/{live_stream_id}/question_and_answer")
    fun getLiveStreamQAItemJsonApi(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long,
        @Path("live_stream_id") liveStreamId: Long
    ): Observable<CarbonObjectDocument<QuestionAndAnswerJsonApi>>

    /**
     * No owner-specific variant exists; which Q&A's questions come back depends entirely on the
     * url passed.
     */
    @GET
    fun getQaListJsonApi(@Url url: String): Observable<CarbonArrayDocument<QuestionJsonApi>>

    /**
     * One question of a component's Q&A, with question_id appended after questions.
     */
    @GET("v4/events/{event_id}/components/{component_id}/qa_item/question_and_answer/questions/{question_id}")
    fun getComponentQaQuestionJsonApi(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long,
        @Path("question_id") questionId: Long
    ): Observable<CarbonObjectDocument<QuestionJsonApi>>

    /**
     * Session form of the single-question fetch; four ids fill the path.
     */
    @GET("v4/events/{event_id}/components/{component_id}/sessions/{session_id}/question_and_answer/questions/{question_id}")
    fun getSessionQaQuestionJsonApi(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long,
        @Path("session_id") sessionId: Long,
        @Path("question_id") questionId: Long
    ): Observable<CarbonObjectDocument<QuestionJsonApi>>

    /**
     * Live-stream form of the single-question fetch; four ids fill the path.
     */
    @GET("v4/events/{event_id}/components/{component_id}/live_streams/{live_stream_id}/question_and_answer/questions/{question_id}")
    fun getLiveStreamQaQuestionJsonApi(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long,
        @Path("live_stream_id") liveStreamId: Long,
        @Path("question_id") questionId: Long
    ): Observable<CarbonObjectDocument<QuestionJsonApi>>

    /**
     * Posts QARequest as the body, and the reply is parsed as the same QuestionJsonApi document
     * that the single-question GETs return.
     */
    @POST("v4/events/{event_id}/components/{component_id}/qa_item/question_and_answer/questions")
    fun postComponentQAJsonApi(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long,
        @Body qaRequest: QARequest
    ): Observable<CarbonObjectDocument<QuestionJsonApi>>

    /**
     * Session form of postComponentQAJsonApi, with the same body and reply types.
     */
    @POST("v4/events/{event_id}/components/{component_id}/sessions/{session_id}/question_and_answer/questions")
    fun postSessionQAJsonApi(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long,
        @Path("session_id") sessionId: Long,
        @Body qaRequest: QARequest
    ): Observable<CarbonObjectDocument<QuestionJsonApi>>

    /**
     * Live-stream form of postComponentQAJsonApi, with the same body and reply types.
     */
    @POST("v4/events/{event_id}/components/{component_id}/live_streams/{live_stream_id}/question_and_answer/questions")
    fun postLiveStreamQAJsonApi(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long,
        @Path("live_stream_id") liveStreamId: Long,
        @Body qaRequest: QARequest
    ): Observable<CarbonObjectDocument<QuestionJsonApi>>

    // polls

    @GET("v4/events/{event_id}/components/{component_id}/polls")
    fun getComponentPollList(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long
    ): Observable<PollListResponse>

    /**
     * Session form of getComponentPollList, returning the same PollListResponse.
     */
    @GET("v4/events/{event_id}/components/{component_id}/sessions/{session_id}/polls")
    fun getSessionPollList(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long,
        @Path("session_id") sessionId: Long
    ): Observable<PollListResponse>

    /**
     * Live-stream form of getComponentPollList, returning the same PollListResponse.
     */
    @GET("v4/events/{event_id}/components/{component_id}/live_streams/{live_stream_id}/polls")
    fun getLiveStreamPollList(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long,
        @Path("live_stream_id") liveStreamId: Long
    ): Observable<PollListResponse>

    /**
     * A single poll parses into PollResponse, which is also the type the vote calls return.
     */
    @GET("v4/events/{event_id}/components/{component_id}/polls/{poll_id}")
    fun getComponentPoll(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long,
        @Path("poll_id") pollId: Long
    ): Observable<PollResponse>

    /**
     * Session form of getComponentPoll; four ids fill the path.
     */
    @GET("v4/events/{event_id}/components/{component_id}/sessions/{session_id}/polls/{poll_id}")
    fun getSessionPoll(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long,
        @Path("session_id") sessionId: Long,
        @Path("poll_id") pollId: Long
    ): Observable<PollResponse>

    /**
     * Live-stream form of getComponentPoll; four ids fill the path.
     */
    @GET("v4/events/{event_id}/components/{component_id}/live_streams/{live_stream_id}/polls/{poll_id}")
    fun getLiveStreamPoll(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long,
        @Path("live_stream_id") liveStreamId: Long,
        @Path("poll_id") pollId: Long
    ): Observable<PollResponse>

    /**
     * The literal answers segment sits where a poll id would go in getComponentPoll, and the reply
     * is parsed as PollAnswersResponse.
     */
    @GET("v4/events/{event_id}/components/{component_id}/polls/answers")
    fun getComponentPollAnswers(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long
    ): Observable<PollAnswersResponse>

    /**
     * Session form of getComponentPollAnswers.
     */
    @GET("v4/events/{event_id}/components/{component_id}/sessions/{session_id}/polls/answers")
    fun getSessionPollAnswers(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long,
        @Path("session_id") sessionId: Long
    ): Observable<PollAnswersResponse>

    /**
     * Live-stream form of getComponentPollAnswers.
     */
    @GET("v4/events/{event_id}/components/{component_id}/live_streams/{live_stream_id}/polls/answers")
    fun getLiveStreamPollAnswers(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long,
        @Path("live_stream_id") liveStreamId: Long
    ): Observable<PollAnswersResponse>

    @POST("v4/events/{event_id}/components/{component_id}/polls/{poll_id}/vote")
    fun voteComponentPoll(
        @Body votePollRequest: VotePollRequest,
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long,
        @Path("poll_id") pollId: Long?
    ): Observable<PollResponse>

    /**
     * The same rule applies here: sessionId and pollId must both be non-null, or Retrofit rejects
     * the call before anything is sent.
     */
    @POST("v4/events/{event_id}/components/{component_id}/sessions/{session_id}/polls/{poll_id}/vote")
    fun voteSessionPoll(
        @Body votePollRequest: VotePollRequest,
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long,
        @Path("session_id") sessionId: Long?,
        @Path("poll_id") pollId: Long?
    ): Observable<PollResponse>

    /**
     * liveStreamId and pollId must both be non-null for the same reason; the body and reply types
     * match the other vote calls.
     */
    @POST("v4/events/{event_id}/components/{component_id}/live_streams/{live_stream_id}/polls/{poll_id}/vote")
    fun voteLiveStreamPoll(
        @Body votePollRequest: VotePollRequest,
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long,
        @Path("live_stream_id") liveStreamId: Long?,
        @Path("poll_id") pollId: Long?
    ): Observable<PollResponse>
}
