/*
 * Array JSON:API document with an extra app Error slot; the result code, title, message, meta and
 * links come from CarbonBaseDocumentResponse's defaults.
 */
package com.zalviren.carbon.model.response;

import com.zalviren.carbon.model.entity.Error;

import moe.banana.jsonapi2.ArrayDocument;
import moe.banana.jsonapi2.ResourceIdentifier;

public class CarbonArrayDocument<T extends ResourceIdentifier> extends ArrayDocument<T> implements CarbonBaseDocumentResponse {

    /**
     * Set only through setError; none of the default accessors reads it.
     */
    private Error error;

    @Override
    public Error getError() {
        return error;
    }

    @Override
    public void setError(Error error) {
        this.error = error;
    }
}
