/*
 * Reply carrying a nullable JWT string under the zoom_jwt key.
 */
package com.zalviren.carbon.model.response

import com.google.gson.annotations.SerializedName

data class ZoomJwtResponse(@SerializedName("zoom_jwt") val zoomJwt: String?)
    : BaseResponse()
