/*
 * Maps the parts of a JSON:API document onto the BaseResponseModel accessors. Everything that
 * describes a failure is read from the document's first error. Meta, links and error meta are
 * parsed with MoshiHelper into the app's own types.
 */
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
 * title and detail of the document's first error. Implemented by Document subclasses only.
 */
public interface CarbonBaseDocumentResponse extends BaseResponseModel {

    @Nullable
    @Override
    default moe.banana.jsonapi2.Error getFirstErrorJsonApi() {
        // The cast throws ClassCastException when an implementer is not a Document.
        Document document = (Document) this;
        // Errors after the first are ignored; with no errors, the result is null.
        return document.hasError() ? document.getErrors().get(0) : null;
    }

    @Nullable
    @Override
    default String getRetCode() {
        moe.banana.jsonapi2.Error error = getFirstErrorJsonApi();
        // No error means no code, so this is null for a successful document.
        return error != null ? error.getCode() : null;
    }

    @Override
    default String getRetTitle() {
        moe.banana.jsonapi2.Error error = getFirstErrorJsonApi();
        // An error without a title still falls back to the generic error string.
        return error != null && error.getTitle() != null ? error.getTitle() : ResourceHelper.getString(R.string.error);
    }

    @Override
    default String getRetMessage() {
        moe.banana.jsonapi2.Error error = getFirstErrorJsonApi();
        // A missing detail falls back the same way, to the try-again string.
        return error != null && error.getDetail() != null ? error.getDetail() : ResourceHelper.getString(R.string.please_try_again);
    }

    @Override
    default String getToken() {
        // Documents carry no token.
        return null;
    }

    @Nullable
    @Override
    default ErrorMetaJsonApi getFirstErrorMetaJsonApi() {
        moe.banana.jsonapi2.Error error = getFirstErrorJsonApi();
        // Only the first error's meta is parsed.
        return error != null ? MoshiHelper.getInstance().getObjectFromJsonBuffer(error.getMeta(), ErrorMetaJsonApi.class) : null;
    }

    @Nullable
    @Override
    default MetaJsonApi getMetaJsonApi() {
        // Parsed again on every call; nothing is cached.
        return MoshiHelper.getInstance().getObjectFromJsonBuffer(((Document) this).getMeta(), MetaJsonApi.class);
    }

    @Nullable
    @Override
    default LinkJsonApi getLinkJsonApi() {
        return MoshiHelper.getInstance().getObjectFromJsonBuffer(((Document) this).getLinks(), LinkJsonApi.class);
    }
}
