/*
 * Backend response carrying a live stream, read from the JSON key live_stream.
 */
package com.zalviren.carbon.model.response

import com.google.gson.annotations.SerializedName
import com.zalviren.carbon.model.entity.LiveStream

class LiveStreamResponse : BaseResponse() {
    @SerializedName("live_stream")
    var liveStream: LiveStream? = null
}
