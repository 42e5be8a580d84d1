package com.zalviren.carbon.provider.network.service

import com.zalviren.carbon.model.entity.jsonapi.ItemExchangeJsonApi
import com.zalviren.carbon.model.entity.jsonapi.ItemExchangeRateJsonApi
import com.zalviren.carbon.model.request.BaseBookmarkRequest
import com.zalviren.carbon.model.request.BaseNoteRequest
import com.zalviren.carbon.model.request.BaseRateRequest
import com.zalviren.carbon.model.response.BaseResponse
import com.zalviren.carbon.model.response.CarbonObjectDocument
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * The user's exchange with an item: bookmark, note, rating, and contacting its owner. The owner of
 * the exchange paths is what the caller names (the attendee on a detail page, the component when
 * rating); the exchange is the signed-in user's either way.
 */
interface ItemService {

    @POST("v4/events/{event_id}/items/{item_id}/owners/{item_owner_id}/contact")
    fun itemContactJsonApi(
        @Path("event_id") eventId: Long,
        @Path("item_id") itemId: Long,
        @Path("item_owner_id") itemOwnerId: Long
    ): Observable<BaseResponse>

    @PUT("v4/events/{event_id}/owners/{owner_id}/items/{item_id}/bookmark")
    fun updateBookmarkStatusJsonApi(
        @Path("event_id") eventId: Long,
        @Path("owner_id") ownerId: Long,
        @Path("item_id") itemId: Long,
        @Body baseBookmarkRequest: BaseBookmarkRequest
    ): Observable<CarbonObjectDocument<ItemExchangeJsonApi>>

    @PUT("v4/events/{event_id}/owners/{owner_id}/items/{item_id}/note")
    fun updateNoteJsonApi(
        @Path("event_id") eventId: Long,
        @Path("owner_id") ownerId: Long,
        @Path("item_id") itemId: Long,
        @Body baseNoteRequest: BaseNoteRequest
    ): Observable<CarbonObjectDocument<ItemExchangeJsonApi>>

    @PUT("v4/events/{event_id}/owners/{owner_id}/items/{item_id}/rating")
    fun updateRatingJsonApi(
        @Path("event_id") eventId: Long,
        @Path("owner_id") ownerId: Long,
        @Path("item_id") itemId: Long,
        @Body baseRateRequest: BaseRateRequest
    ): Observable<CarbonObjectDocument<ItemExchangeRateJsonApi>>
}
