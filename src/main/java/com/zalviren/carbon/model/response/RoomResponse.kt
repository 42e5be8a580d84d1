package com.zalviren.carbon.model.response

import com.google.gson.annotations.SerializedName

/** The room of the users who shake at one place. */
class RoomResponse : BaseResponse() {
    @SerializedName("room_id")
    var roomId: String? = null
}
