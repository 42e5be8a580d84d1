/*
 * A plain mutable holder with no logic: each field has a getter and setter, and nothing here
 * checks the values or ties one field to another.
 */
package com.zalviren.carbon.model.entity;

/**
 * What the rating screen shows and collects: the user's rating and review, whether it is given
 * anonymously, and which of these the component allows.
 */
public class RatingDetailItem {

    private float userRating;
    private String userReview;
    /**
     * This is the user's choice. It is kept apart from rateAnonymouslyEnabled, which says whether
     * that choice is offered, and the setters do not stop rateAnonymously being true while the
     * option is disabled.
     */
    private boolean rateAnonymously;
    private boolean rateAnonymouslyEnabled;
    /**
     * Defaults to false, so a new item allows no review until setReviewEnabled(true) is called.
     */
    private boolean reviewEnabled;

    public RatingDetailItem() {
    }

    public float getUserRating() {
        return userRating;
    }

    public void setUserRating(float userRating) {
        this.userRating = userRating;
    }

    public String getUserReview() {
        return userReview;
    }

    public void setUserReview(String userReview) {
        this.userReview = userReview;
    }

    public boolean isRateAnonymously() {
        return rateAnonymously;
    }

    public void setRateAnonymously(boolean rateAnonymously) {
        this.rateAnonymously = rateAnonymously;
    }

    public boolean isRateAnonymouslyEnabled() {
        return rateAnonymouslyEnabled;
    }

    public void setRateAnonymouslyEnabled(boolean rateAnonymouslyEnabled) {
        this.rateAnonymouslyEnabled = rateAnonymouslyEnabled;
    }

    public boolean isReviewEnabled() {
        return reviewEnabled;
    }

    public void setReviewEnabled(boolean reviewEnabled) {
        this.reviewEnabled = reviewEnabled;
    }
}
