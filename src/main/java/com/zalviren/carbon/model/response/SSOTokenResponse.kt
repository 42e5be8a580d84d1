/*
 * Reply holding a custom_token string, null until set.
 */
package com.zalviren.carbon.model.response

import com.google.gson.annotations.SerializedName

class SSOTokenResponse: BaseResponse() {

    @SerializedName("custom_token")
    var customToken: String? = null
}
