/*
 * Reply with one video room from the video_room key, null by default.
 */
package com.zalviren.carbon.model.response

import com.zalviren.carbon.model.entity.VideoRoom
import com.google.gson.annotations.SerializedName

data class VideoRoomResponse(@SerializedName("video_room") val videoRoom: VideoRoom? = null)
    : BaseResponse()
