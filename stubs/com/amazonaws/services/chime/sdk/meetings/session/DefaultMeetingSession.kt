package com.amazonaws.services.chime.sdk.meetings.session

import android.content.Context
import com.amazonaws.services.chime.sdk.meetings.audiovideo.AudioVideoFacade
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.gl.EglCoreFactory
import com.amazonaws.services.chime.sdk.meetings.utils.logger.Logger

/**
 * Stand-in for the Amazon Chime SDK's DefaultMeetingSession (not served; its media engine is
 * native code and a device): a session whose audio-video facade starts and stops and keeps the
 * views bound to tiles, with no camera, microphone or network media.
 */
class DefaultMeetingSession(
    val configuration: MeetingSessionConfiguration,
    val logger: Logger,
    context: Context,
    eglCoreFactory: EglCoreFactory
) {
    val audioVideo: AudioVideoFacade = AudioVideoFacade.Plain(configuration, logger)
}
