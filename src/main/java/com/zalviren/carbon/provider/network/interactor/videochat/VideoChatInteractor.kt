/*
 * Declares the steps for setting up a Chime video call: fetching a meeting configuration from the
 * server, either for a video chat or for a video room, then building a meeting session from it
 * with an EGL factory, plus sending a new call request and checking a ban time.
 * createMeetingSession needs a MeetingSessionConfiguration, which the two get methods emit.
 */
package com.zalviren.carbon.provider.network.interactor.videochat

import android.content.Context
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.gl.DefaultEglCoreFactory
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.gl.EglCoreFactory
import com.amazonaws.services.chime.sdk.meetings.session.DefaultMeetingSession
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionConfiguration
import com.amazonaws.services.chime.sdk.meetings.utils.logger.ConsoleLogger
import com.zalviren.carbon.model.chatkit.Conversation
import io.reactivex.Completable
import io.reactivex.Single

interface VideoChatInteractor {

    fun createDefaultEglFactory(): DefaultEglCoreFactory

    fun createMeetingSession(
        meetingConfiguration: MeetingSessionConfiguration,
        chimeLogger: ConsoleLogger,
        applicationContext: Context,
        eglCoreFactory: EglCoreFactory
    ): DefaultMeetingSession

    /**
     * Emits an error, not a value, when the server answer holds no usable provider configuration.
     */
    fun getVideoChatConfiguration(videoChatId: Long): Single<MeetingSessionConfiguration>

    fun getVideoRoomVideoChatConfiguration(
        eventId: Long,
        componentId: Long,
        videoRoomId: Long
    ): Single<MeetingSessionConfiguration>

    /**
     * Tells whether the given ban time, in milliseconds, is recent enough to still count.
     */
    fun hasBanIndicator(banTimestamp: Long): Boolean

    /**
     * Emits the id of the call the server opened and fails on any network or HTTP error.
     */
    fun sendVideoChatRequest(conversation: Conversation): Single<Long>

}
