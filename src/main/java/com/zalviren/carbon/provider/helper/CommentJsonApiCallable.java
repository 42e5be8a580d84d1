/*
 * Defers WallHelper.identityDocumentForCommentJson on a comment document until call runs. It then
 * returns the same instance it holds, so the helper's effects also show on the public field.
 */
package com.zalviren.carbon.provider.helper;

import com.zalviren.carbon.model.entity.jsonapi.CommentJsonApi;
import com.zalviren.carbon.model.response.CarbonObjectDocument;

import java.util.concurrent.Callable;

/**
 * Holds the document until subscription; call returns that same document.
 */
public final class CommentJsonApiCallable implements Callable<CarbonObjectDocument<CommentJsonApi>> {

    public final CarbonObjectDocument<CommentJsonApi> document;

    public CommentJsonApiCallable(CarbonObjectDocument<CommentJsonApi> document) {
        this.document = document;
    }

    @Override
    public final CarbonObjectDocument<CommentJsonApi> call() throws Exception {
        CarbonObjectDocument<CommentJsonApi> document = this.document;
        // Runs again on every call, on the same document.
        WallHelper.identityDocumentForCommentJson(document);
        return document;
    }
}
