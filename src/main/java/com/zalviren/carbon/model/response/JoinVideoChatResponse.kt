package com.zalviren.carbon.model.response

import com.google.gson.annotations.SerializedName

/**
 * The reply to joining a video chat: the joining user and the meeting provider's join data.
 */
class JoinVideoChatResponse : BaseResponse() {

    @SerializedName("video_meeting_user")
    var videoMeetingUser: VideoMeetingUser? = null

    class VideoMeetingUser {
        @SerializedName("provider_configuration")
        var providerConfiguration: JoinMeetingResponse? = null
    }
}
