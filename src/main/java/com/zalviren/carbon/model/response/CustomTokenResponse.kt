package com.zalviren.carbon.model.response

import com.google.gson.annotations.SerializedName

/**
 * The Firebase custom token the backend makes for a user signed in elsewhere (LinkedIn).
 */
class CustomTokenResponse : BaseResponse() {

    @SerializedName("firebase_token")
    var firebaseToken: String? = null
}
