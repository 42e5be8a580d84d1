/*
 * Request body nesting one Review entity under the key review.
 */
package com.zalviren.carbon.model.request;

import com.zalviren.carbon.model.entity.Review;

public class ReviewRequest {
    private Review review;

    public ReviewRequest(Review review) {
        this.review = review;
    }
}
