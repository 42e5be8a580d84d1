/*
 * Retrofit declarations of the video chat endpoints. Each returns an Observable that the
 * interactor narrows with singleOrError.
 */
package com.zalviren.carbon.provider.network.service

import com.zalviren.carbon.model.request.SendVideoChatRequest
import com.zalviren.carbon.model.response.JoinVideoChatResponse
import com.zalviren.carbon.model.response.SendVideoChatResponse
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

interface VideoChatService {

    @POST("video_chats")
    fun sendVideoChat(
        @Body sendVideoChatRequest: SendVideoChatRequest
    ): Observable<SendVideoChatResponse>

    @POST("video_chats/{id}/join")
    fun joinVideoChat(@Path("id") id: Long): Observable<JoinVideoChatResponse>

    /**
     * Unlike the other two paths, this one starts with a slash, so Retrofit resolves it against
     * the host root rather than the base URL's path.
     */
    @POST("/events/{event_id}/components/{component_id}/video_rooms/{video_room_id}/join")
    fun joinVideoRoomVideoChat(
        @Path("event_id") eventId: Long,
        @Path("component_id") componentId: Long,
        @Path("video_room_id") videoRoomId: Long
    ): Observable<JoinVideoChatResponse>

}
