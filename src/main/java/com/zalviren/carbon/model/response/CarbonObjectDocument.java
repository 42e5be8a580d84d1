package com.zalviren.carbon.model.response;

import androidx.annotation.Nullable;

import com.zalviren.carbon.model.entity.Error;
import com.zalviren.carbon.model.entity.jsonapi.LinkJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.MetaJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.base.ErrorMetaJsonApi;

import moe.banana.jsonapi2.ObjectDocument;
import moe.banana.jsonapi2.ResourceIdentifier;

public class CarbonObjectDocument<T extends ResourceIdentifier> extends ObjectDocument<T> implements CarbonBaseDocumentResponse {

    private Error error;

    @Override
    public Error getError() {
        return error;
    }

    @Override
    public void setError(Error error) {
        this.error = error;
    }

    @Override
    public String getRetCode() {
        return CarbonBaseDocumentResponse.retCode(this);
    }

    @Override
    public String getRetMessage() {
        return CarbonBaseDocumentResponse.retMessage(this);
    }

    @Override
    public String getRetTitle() {
        return CarbonBaseDocumentResponse.retTitle(this);
    }

    @Override
    public String getToken() {
        return null;
    }

    @Nullable
    @Override
    public moe.banana.jsonapi2.Error getFirstErrorJsonApi() {
        return CarbonBaseDocumentResponse.firstError(this);
    }

    @Nullable
    @Override
    public ErrorMetaJsonApi getFirstErrorMetaJsonApi() {
        return CarbonBaseDocumentResponse.firstErrorMeta(this);
    }

    @Nullable
    @Override
    public LinkJsonApi getLinkJsonApi() {
        return CarbonBaseDocumentResponse.links(this);
    }

    @Nullable
    @Override
    public MetaJsonApi getMetaJsonApi() {
        return CarbonBaseDocumentResponse.meta(this);
    }
}
