/*
 * Reply carrying one video chat read from the video_chat key.
 */
package com.zalviren.carbon.model.response

import com.zalviren.carbon.model.entity.VideoChat
import com.google.gson.annotations.SerializedName

class SendVideoChatResponse: BaseResponse() {

    @SerializedName("video_chat")
    var videoChat: VideoChat? = null
}
