package com.zalviren.carbon.model.response;

import androidx.annotation.Nullable;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.jsonapi.LinkJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.MetaJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.base.ErrorMetaJsonApi;
import com.zalviren.carbon.provider.network.helper.MoshiHelper;
import com.drarerex.frame.provider.helper.ResourceHelper;

import moe.banana.jsonapi2.Document;

/**
 * A JSON:API document as a backend response: the result code, title and message are the code,
 * title and detail of the document's first error.
 */
public interface CarbonBaseDocumentResponse extends BaseResponseModel {

    @Nullable
    static moe.banana.jsonapi2.Error firstError(Document document) {
        return document.hasError() ? document.getErrors().get(0) : null;
    }

    @Nullable
    static String retCode(Document document) {
        moe.banana.jsonapi2.Error error = firstError(document);
        return error != null ? error.getCode() : null;
    }

    static String retTitle(Document document) {
        moe.banana.jsonapi2.Error error = firstError(document);
        return error != null && error.getTitle() != null ? error.getTitle() : ResourceHelper.getString(R.string.error);
    }

    static String retMessage(Document document) {
        moe.banana.jsonapi2.Error error = firstError(document);
        return error != null && error.getDetail() != null ? error.getDetail() : ResourceHelper.getString(R.string.please_try_again);
    }

    @Nullable
    static ErrorMetaJsonApi firstErrorMeta(Document document) {
        moe.banana.jsonapi2.Error error = firstError(document);
        return error != null ? MoshiHelper.getInstance().getObjectFromJsonBuffer(error.getMeta(), ErrorMetaJsonApi.class) : null;
    }

    @Nullable
    static MetaJsonApi meta(Document document) {
        return MoshiHelper.getInstance().getObjectFromJsonBuffer(document.getMeta(), MetaJsonApi.class);
    }

    @Nullable
    static LinkJsonApi links(Document document) {
        return MoshiHelper.getInstance().getObjectFromJsonBuffer(document.getLinks(), LinkJsonApi.class);
    }
}
