/*
 * Turns server join answers into Chime meeting configurations and opens meeting sessions and call
 * requests. Every network method waits on the injected Single of the service, calls one endpoint,
 * and turns its Observable into a Single with singleOrError. Both join paths then share one
 * private builder for the configuration.
 */
package com.zalviren.carbon.provider.network.interactor.videochat

import android.content.Context
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.gl.DefaultEglCoreFactory
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.gl.EglCoreFactory
import com.amazonaws.services.chime.sdk.meetings.session.CreateAttendeeResponse
import com.amazonaws.services.chime.sdk.meetings.session.CreateMeetingResponse
import com.amazonaws.services.chime.sdk.meetings.session.DefaultMeetingSession
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionConfiguration
import com.amazonaws.services.chime.sdk.meetings.utils.logger.ConsoleLogger
import com.zalviren.carbon.model.chatkit.Conversation
import com.zalviren.carbon.model.request.SendVideoChatRequest
import com.zalviren.carbon.model.response.JoinMeetingResponse
import com.zalviren.carbon.model.response.JoinVideoChatResponse
import com.zalviren.carbon.provider.network.service.VideoChatService
import com.drarerex.frame.provider.helper.Logger
import com.drarerex.frame.provider.utils.DateHelper
import io.reactivex.Completable
import io.reactivex.Single

/**
 * The service comes as a Single, so no request starts until it emits, and each returned Single
 * re-subscribes to it.
 */
class VideoChatInteractorImpl(
    private val videoChatServiceSingle: Single<VideoChatService>
) : VideoChatInteractor {

    private val TAG: String? = VideoChatInteractorImpl::class.simpleName

    override fun createDefaultEglFactory() = DefaultEglCoreFactory()

    override fun createMeetingSession(
        meetingConfiguration: MeetingSessionConfiguration,
        chimeLogger: ConsoleLogger,
        applicationContext: Context,
        eglCoreFactory: EglCoreFactory
    ): DefaultMeetingSession {
        return DefaultMeetingSession(
            meetingConfiguration, chimeLogger, applicationContext, eglCoreFactory
        )
    }

    /**
     * With singleOrError, an endpoint that completes without an answer ends the Single with an
     * error.
     */
    override fun getVideoChatConfiguration(videoChatId: Long): Single<MeetingSessionConfiguration> {
        return videoChatServiceSingle
            .flatMap { it.joinVideoChat(videoChatId).singleOrError() }
            .flatMap {
                // When createSessionConfiguration returns null, RxJava 2's Single.just rejects it
                // with a NullPointerException, which flatMap passes on as the Single's error.
                Single.just(createSessionConfiguration(it.videoMeetingUser?.providerConfiguration))
            }
    }

    override fun getVideoRoomVideoChatConfiguration(
        eventId: Long,
        componentId: Long,
        videoRoomId: Long
    ): Single<MeetingSessionConfiguration> {
        return videoChatServiceSingle
            .flatMap {
                it.joinVideoRoomVideoChat(
                    eventId, componentId, videoRoomId
                ).singleOrError()
            }
            .flatMap {
                Single.just(createSessionConfiguration(it.videoMeetingUser?.providerConfiguration))
            }
    }

    /**
     * Returns null both when the answer has no provider configuration and when building the Chime
     * objects throws. Callers then see that null as an error.
     */
    private fun createSessionConfiguration(providerConfiguration: JoinMeetingResponse?): MeetingSessionConfiguration? {
        return providerConfiguration?.let {
            // Any exception while reading the nested join info or building the responses is logged
            // and becomes null, not an error.
            try {
                MeetingSessionConfiguration(
                    CreateMeetingResponse(it.joinInfo.meetingResponse.meeting),
                    CreateAttendeeResponse(it.joinInfo.attendeeResponse.attendee)
                )
            } catch (ex: Exception) {
                Logger.e(TAG, "Couldn't create MeetingSessionConfiguration from JoinMeetingResponse.", ex)
                null
            }
        }
    }

    override fun hasBanIndicator(banTimestamp: Long): Boolean {
        // For example, a ban 30,000 ms ago gives 30,000 < 60,000, so true. A ban 90,000 ms ago
        // gives false. A ban time in the future gives a negative difference, so true.
        return DateHelper.currentTimeMillis() - banTimestamp < 60 * 1000
    }

    /**
     * An answer without a videoChat fails the Single through the thrown NullPointerException. An
     * id that is present is emitted unchanged.
     */
    override fun sendVideoChatRequest(conversation: Conversation): Single<Long> {
        val request = SendVideoChatRequest(conversation.id, conversation.memberIds)
        // Only the id of the opened call reaches the caller, for the call message.
        return videoChatServiceSingle
            .flatMap { it.sendVideoChat(request).singleOrError() }
            .map { it.videoChat?.id ?: throw NullPointerException("no video chat in the answer") }
    }

}
