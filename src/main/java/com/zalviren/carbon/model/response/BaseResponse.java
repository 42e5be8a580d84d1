/*
 * Base response model that carries an error, a Meta block and a token read from the firebase_token
 * key. The return code, message and title are read from meta. Message and title fall back to
 * localized strings when meta has no RetMessage. The JSON:API accessors forward to
 * JsonApiDefaults, whose methods return null.
 */
package com.zalviren.carbon.model.response;

import androidx.annotation.Nullable;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.Meta;
import com.zalviren.carbon.model.entity.RetMessage;
import com.zalviren.carbon.model.entity.jsonapi.LinkJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.MetaJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.base.ErrorMetaJsonApi;
import com.google.gson.annotations.SerializedName;
import com.drarerex.frame.provider.helper.ResourceHelper;

public class BaseResponse implements BaseResponseModel {

    private com.zalviren.carbon.model.entity.Error error;
    private Meta meta;

    @SerializedName("firebase_token")
    private String token;

    @Override
    public com.zalviren.carbon.model.entity.Error getError() {
        return error;
    }

    @Override
    public String getRetCode() {
        // Dereferences meta directly, so a response parsed without a meta block throws
        // NullPointerException here and in the two methods below.
        return meta.getRetCode();
    }

    @Override
    public String getRetMessage() {
        RetMessage retMessage = meta.getRetMessage();
        // With no RetMessage the body falls back to the please_try_again string, and the title
        // below falls back to the error string.
        return retMessage != null
                ? retMessage.getBody()
                : ResourceHelper.getString(R.string.please_try_again);
    }

    @Override
    public String getRetTitle() {
        RetMessage retMessage = meta.getRetMessage();
        return retMessage != null
                ? retMessage.getTitle()
                : ResourceHelper.getString(R.string.error);
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public void setError(com.zalviren.carbon.model.entity.Error error) {
        this.error = error;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Nullable
    @Override
    public moe.banana.jsonapi2.Error getFirstErrorJsonApi() {
        // JsonApiDefaults returns null for every one of these four calls, so callers must handle
        // null.
        return JsonApiDefaults.getFirstErrorJsonApi(this);
    }

    @Nullable
    @Override
    public ErrorMetaJsonApi getFirstErrorMetaJsonApi() {
        return JsonApiDefaults.getFirstErrorMetaJsonApi(this);
    }

    @Nullable
    @Override
    public LinkJsonApi getLinkJsonApi() {
        return JsonApiDefaults.getLinkJsonApi(this);
    }

    @Nullable
    @Override
    public MetaJsonApi getMetaJsonApi() {
        return JsonApiDefaults.getMetaJsonApi(this);
    }
}
