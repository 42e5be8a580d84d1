/*
 * Backend response saying whether the terms need confirming and which version is current; the
 * defaults are false and 0.
 */
package com.zalviren.carbon.model.response

import com.google.gson.annotations.SerializedName

class TermsVersionResponse : BaseResponse() {

    @SerializedName("is_confirm_required")
    var isConfirmRequired: Boolean = false

    @SerializedName("current_version")
    var currentVersion: Long = 0
}
