package com.zalviren.carbon.model.response;

import androidx.annotation.Nullable;

import com.zalviren.carbon.model.entity.Error;
import com.zalviren.carbon.model.entity.jsonapi.LinkJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.MetaJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.base.ErrorMetaJsonApi;

/**
 * What every backend response tells besides its data: its result code and message, and for
 * JSON:API documents their first error, meta and links.
 */
public interface BaseResponseModel {

    Error getError();

    void setError(Error error);

    String getRetCode();

    String getRetMessage();

    String getRetTitle();

    String getToken();

    @Nullable
    moe.banana.jsonapi2.Error getFirstErrorJsonApi();

    @Nullable
    ErrorMetaJsonApi getFirstErrorMetaJsonApi();

    @Nullable
    LinkJsonApi getLinkJsonApi();

    @Nullable
    MetaJsonApi getMetaJsonApi();
}
