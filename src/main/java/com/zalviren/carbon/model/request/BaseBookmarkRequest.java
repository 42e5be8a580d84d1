/*
 * Request body sending one bookmark flag, fixed at construction.
 */
package com.zalviren.carbon.model.request;

public class BaseBookmarkRequest {
    private boolean bookmark;

    public BaseBookmarkRequest(boolean bookmark) {
        this.bookmark = bookmark;
    }
}
