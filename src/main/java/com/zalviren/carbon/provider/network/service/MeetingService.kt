/*
 * Retrofit interface for meetings. It offers one with a POST body, responds to one with a PUT on
 * its id, cancels one with a DELETE, and reads either the list or a single meeting. Every call
 * parses a MeetingJsonApi document, and only the list comes back as an array document.
 */
package com.zalviren.carbon.provider.network.service

import com.zalviren.carbon.model.entity.jsonapi.MeetingJsonApi
import com.zalviren.carbon.model.request.MeetingOfferRequest
import com.zalviren.carbon.model.request.MeetingRespondRequest
import com.zalviren.carbon.model.response.CarbonArrayDocument
import com.zalviren.carbon.model.response.CarbonObjectDocument
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/** Meetings the user offers to or receives from another user. */
interface MeetingService {

    @POST("v4/meetings")
    fun offerMeeting(@Body meetingOfferRequest: MeetingOfferRequest): Observable<CarbonObjectDocument<MeetingJsonApi>>

    @PUT("v4/meetings/{meeting_id}/respond")
    fun respondMeeting(
        @Path("meeting_id") meetingId: Long,
        @Body meetingRespondRequest: MeetingRespondRequest
    ): Observable<CarbonObjectDocument<MeetingJsonApi>>

    /**
     * Even the DELETE is declared to return the meeting's object document, not a BaseResponse.
     */
    @DELETE("v4/meetings/{meeting_id}")
    fun cancelMeeting(@Path("meeting_id") meetingId: Long): Observable<CarbonObjectDocument<MeetingJsonApi>>

    @GET("v4/meetings")
    fun getUserMeetings(): Observable<CarbonArrayDocument<MeetingJsonApi>>

    /**
     * Same path as cancelMeeting; only the HTTP method differs.
     */
    @GET("v4/meetings/{meeting_id}")
    fun getMeeting(@Path("meeting_id") meetingId: Long): Observable<CarbonObjectDocument<MeetingJsonApi>>
}
