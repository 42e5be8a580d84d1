package com.amazonaws.services.chime.sdk.meetings.audiovideo.video.gl

/** Stand-in for the Amazon Chime SDK's EglCoreFactory (not served; a media device): the shared GL context of the render views. The plain views draw no GL. */
interface EglCoreFactory

/** Stand-in for the Amazon Chime SDK's DefaultEglCoreFactory. */
class DefaultEglCoreFactory : EglCoreFactory
