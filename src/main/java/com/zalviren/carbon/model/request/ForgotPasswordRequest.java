/*
 * Request body holding an email address, plus an app_id taken from an app integer resource at
 * construction.
 */
package com.zalviren.carbon.model.request;

import com.zalviren.carbon.provider.helper.CarbonAppInfoHelper;
import com.google.gson.annotations.SerializedName;

public class ForgotPasswordRequest {

    @SerializedName("app_id")
    private int appId = CarbonAppInfoHelper.getAppId();
    private String email;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

}
