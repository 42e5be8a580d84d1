package com.zalviren.carbon.model.entity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * What the current user did with an item: bookmark, note, rating and review.
 */
public class ItemExchange extends RealmObject {

    @PrimaryKey
    private long id;
    private long itemId;
    private boolean isBookmark;
    private String note;
    private int rating;
    private String review;
    private boolean isRatingAnonymous;

    public ItemExchange() {
    }

    public String getNote() {
        return note;
    }

    public boolean isBookmark() {
        return isBookmark;
    }

    public int getRating() {
        return rating;
    }

    public String getReview() {
        return review;
    }

    public boolean isRatingAnonymous() {
        return isRatingAnonymous;
    }
}
