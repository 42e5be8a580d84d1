/*
 * Event for a changed video room, which is required here, with an optional removal flag that
 * defaults to false for Java callers too.
 */
package com.zalviren.carbon.model.event

import com.zalviren.carbon.model.entity.VideoRoom

class UpdateVideoRoomEvent @JvmOverloads constructor(videoRoom: VideoRoom,
                           isRemoved: Boolean = false) :
    BaseUpdateEvent<VideoRoom>(videoRoom, isRemoved)
