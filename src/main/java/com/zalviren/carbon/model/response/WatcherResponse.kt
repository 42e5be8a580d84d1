/*
 * Reply giving a viewer count, zero by default, and whether that count is enabled, true by
 * default.
 */
package com.zalviren.carbon.model.response

import com.google.gson.annotations.SerializedName

data class WatcherResponse(
        @SerializedName("viewer_count")
        val viewerCount: Long = 0,
        @SerializedName("is_viewer_count_enabled")
        val isViewerCountEnabled: Boolean = true
) : BaseResponse()
