/*
 * Retrofit interface for the user's actions on one session. Every write is a PUT or POST under the
 * session's event, component and session path, with its own request body. Join, note, rating and
 * reminder each send their own request type. The replies come back as session exchange documents:
 * join and rating have dedicated exchange types, while note and reminder share
 * SessionExchangeJsonApi. The participant list is the only url-built call.
 */
package com.zalviren.carbon.provider.network.service

import com.zalviren.carbon.model.entity.jsonapi.AttendeeJsonApi
import com.zalviren.carbon.model.entity.jsonapi.SessionExchangeJoinJsonApi
import com.zalviren.carbon.model.entity.jsonapi.SessionExchangeJsonApi
import com.zalviren.carbon.model.entity.jsonapi.SessionExchangeRateJsonApi
import com.zalviren.carbon.model.request.BaseNoteRequest
import com.zalviren.carbon.model.request.BaseRateRequest
import com.zalviren.carbon.model.request.BaseReminderRequest
import com.zalviren.carbon.model.request.JoinSessionRequest
import com.zalviren.carbon.model.request.WatchOnDesktopReq
import com.zalviren.carbon.model.response.BaseResponse
import com.zalviren.carbon.model.response.CarbonArrayDocument
import com.zalviren.carbon.model.response.CarbonObjectDocument
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Url

/** The user's exchange with a session: join (my agenda), note, rating, reminder; and its participants. */
interface SessionService {

    /**
     * The caller builds the url, as with the list calls in EventService, and the entries are
     * parsed as attendees.
     */
    @GET
    fun getSessionParticipantList(@Url url: String): Observable<CarbonArrayDocument<AttendeeJsonApi>>

    /**
     * Sends WatchOnDesktopReq as the body, and only a BaseResponse comes back.
     */
    @POST("v4/events/{event_id}/components/{component_id}/sessions/{session_id}/watch_on_desktop")
    fun sendWatchOnDesktopLinkJsonApi(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long,
        @Path("session_id") sessionId: Long,
        @Body watchOnDesktopReq: WatchOnDesktopReq
    ): Observable<BaseResponse>

    /**
     * The join reply parses as SessionExchangeJoinJsonApi, a type distinct from the note and
     * reminder replies.
     */
    @PUT("v4/events/{event_id}/components/{component_id}/sessions/{session_id}/join")
    fun updateJoinStatusJsonApi(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long,
        @Path("session_id") sessionId: Long,
        @Body joinSessionRequest: JoinSessionRequest
    ): Observable<CarbonObjectDocument<SessionExchangeJoinJsonApi>>

    @PUT("v4/events/{event_id}/components/{component_id}/sessions/{session_id}/note")
    fun updateNoteJsonApi(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long,
        @Path("session_id") sessionId: Long,
        @Body baseNoteRequest: BaseNoteRequest
    ): Observable<CarbonObjectDocument<SessionExchangeJsonApi>>

    /**
     * Rating has its own reply type, SessionExchangeRateJsonApi, unlike the note and reminder
     * updates.
     */
    @PUT("v4/events/{event_id}/components/{component_id}/sessions/{session_id}/rating")
    fun updateRatingJsonApi(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long,
        @Path("session_id") sessionId: Long,
        @Body baseRateRequest: BaseRateRequest
    ): Observable<CarbonObjectDocument<SessionExchangeRateJsonApi>>

    /**
     * Same path pattern and reply type as updateNoteJsonApi, with BaseReminderRequest as the body.
     */
    @PUT("v4/events/{event_id}/components/{component_id}/sessions/{session_id}/reminder")
    fun updateReminderJsonApi(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long,
        @Path("session_id") sessionId: Long,
        @Body baseReminderRequest: BaseReminderRequest
    ): Observable<CarbonObjectDocument<SessionExchangeJsonApi>>
}
