/*
 * Retrofit declarations for the connection endpoints; each method returns an Observable that makes
 * its HTTP call when subscribed. Reading, bookmarking and noting a connection use the connection
 * id, while adding and removing one use the attendee's id, so callers need whichever id the
 * operation expects. Responses wrap ConnectionJsonApi in object or array documents, except contact
 * and export, which return BaseResponse.
 */
package com.zalviren.carbon.provider.network.service

import com.zalviren.carbon.model.entity.jsonapi.ConnectionJsonApi
import com.zalviren.carbon.model.request.BaseBookmarkRequest
import com.zalviren.carbon.model.request.BaseNoteRequest
import com.zalviren.carbon.model.request.ContactAttendeeRequest
import com.zalviren.carbon.model.response.BaseResponse
import com.zalviren.carbon.model.response.CarbonArrayDocument
import com.zalviren.carbon.model.response.CarbonObjectDocument
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The user's connections (ConnectionInteractorImpl). Status "accepted", "incoming" or "outgoing"
 * (pending requests to or from the user). Connecting with an attendee accepts their pending
 * request, or sends one.
 */
interface ConnectionService {

    /**
     * status is sent as a query parameter, for example v4/connections?status=accepted.
     */
    @GET("v4/connections")
    fun getConnectionList(@Query("status") status: String): Observable<CarbonArrayDocument<ConnectionJsonApi>>

    @GET("v4/connections/{connection_id}")
    fun getConnection(@Path("connection_id") connectionId: Long): Observable<CarbonObjectDocument<ConnectionJsonApi>>

    /**
     * Shares its path with removeConnection; only the HTTP method, POST or DELETE, tells the two
     * apart.
     */
    @POST("v4/attendees/{attendee_id}/connection")
    fun addConnection(@Path("attendee_id") attendeeId: Long): Observable<CarbonObjectDocument<ConnectionJsonApi>>

    @DELETE("v4/attendees/{attendee_id}/connection")
    fun removeConnection(@Path("attendee_id") attendeeId: Long): Observable<CarbonObjectDocument<ConnectionJsonApi>>

    /**
     * Bookmark and note take the connection id, not the attendee id that addConnection uses.
     */
    @PUT("v4/connections/{connection_id}/bookmark")
    fun updateBookmarkStatus(
        @Path("connection_id") connectionId: Long,
        @Body baseBookmarkRequest: BaseBookmarkRequest
    ): Observable<CarbonObjectDocument<ConnectionJsonApi>>

    @PUT("v4/connections/{connection_id}/note")
    fun updateNote(
        @Path("connection_id") connectionId: Long,
        @Body baseNoteRequest: BaseNoteRequest
    ): Observable<CarbonObjectDocument<ConnectionJsonApi>>

    /**
     * The only call here that is scoped to an event; its body is a ContactAttendeeRequest.
     */
    @POST("v4/events/{event_id}/attendees/{attendee_id}/contact")
    fun contactAttendee(
        @Path("event_id") eventId: Long,
        @Path("attendee_id") attendeeId: Long,
        @Body contactAttendeeRequest: ContactAttendeeRequest
    ): Observable<BaseResponse>

    /**
     * The email travels in the URL query string rather than in a request body.
     */
    @POST("v4/connections/export")
    fun exportConnections(@Query("email") email: String): Observable<BaseResponse>
}
