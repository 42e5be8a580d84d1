/*
 * Callable that defers a post JSON:API document until it is run, for example by
 * Single.fromCallable in WallHelper.handlePostJsonApi. When called, it passes the document given
 * at construction through WallHelper.identityDocumentForPostJson, which returns its argument
 * unchanged, and then returns that same document.
 */
package com.zalviren.carbon.provider.helper;

import com.zalviren.carbon.model.entity.jsonapi.PostJsonApi;
import com.zalviren.carbon.model.response.CarbonObjectDocument;

import java.util.concurrent.Callable;

public final class PostJsonApiCallable implements Callable<CarbonObjectDocument<PostJsonApi>> {

    public final CarbonObjectDocument<PostJsonApi> document;

    public PostJsonApiCallable(CarbonObjectDocument<PostJsonApi> document) {
        this.document = document;
    }

    @Override
    public final CarbonObjectDocument<PostJsonApi> call() throws Exception {
        CarbonObjectDocument<PostJsonApi> document = this.document;
        WallHelper.identityDocumentForPostJson(document);
        return document;
    }
}
