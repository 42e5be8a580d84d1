package com.amazonaws.services.chime.sdk.meetings.audiovideo.video

/** Stand-in for the Amazon Chime SDK's VideoRenderView (not served; a media device): a view a video tile is drawn into. */
interface VideoRenderView
