/*
 * Request body with a rating, an anonymity flag and a review, filled through setters. Gson leaves
 * out a review that is still null, by default.
 */
package com.zalviren.carbon.model.request;

import com.google.gson.annotations.SerializedName;

public class BaseRateRequest {
    private int rating;
    @SerializedName("rating_anonymous")
    private boolean ratingAnonymous;
    private String review;

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setRatingAnonymous(boolean ratingAnonymous) {
        this.ratingAnonymous = ratingAnonymous;
    }

    public void setReview(String review) {
        this.review = review;
    }
}
