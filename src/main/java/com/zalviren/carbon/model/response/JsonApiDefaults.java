/*
 * Static defaults for the JSON:API accessors of BaseResponseModel. Each of the four methods
 * ignores its response argument and returns null.
 */
package com.zalviren.carbon.model.response;

import androidx.annotation.Nullable;

import com.zalviren.carbon.model.entity.jsonapi.LinkJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.MetaJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.base.ErrorMetaJsonApi;

/**
 * Holds only static methods, and BaseResponse forwards all four of its JSON:API getters here.
 */
public final class JsonApiDefaults {

    @Nullable
    public static moe.banana.jsonapi2.Error getFirstErrorJsonApi(BaseResponseModel response) {
        return null;
    }

    @Nullable
    public static ErrorMetaJsonApi getFirstErrorMetaJsonApi(BaseResponseModel response) {
        return null;
    }

    @Nullable
    public static LinkJsonApi getLinkJsonApi(BaseResponseModel response) {
        return null;
    }

    @Nullable
    public static MetaJsonApi getMetaJsonApi(BaseResponseModel response) {
        return null;
    }
}
