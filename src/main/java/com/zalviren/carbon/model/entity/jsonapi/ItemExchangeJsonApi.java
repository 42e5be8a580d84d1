/*
 * Decoded from `item_exchanges` resources and extended by ItemExchangeRateJsonApi, which adds a
 * linked rate. All values are plain attributes, and none are relationships.
 */
package com.zalviren.carbon.model.entity.jsonapi;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * The user's own data for an item: bookmark, note, rating.
 */
@JsonApi(type = "item_exchanges")
public class ItemExchangeJsonApi extends Resource {

    @Json(name = "item_id")
    private long itemId;

    @Json(name = "is_bookmark")
    private boolean isBookmark;

    @Json(name = "note")
    private String note;

    /**
     * Zero both when no rating was given and when the attribute is absent; the two cannot be told
     * apart here.
     */
    @Json(name = "rating")
    private int rating;

    @Json(name = "review")
    private String review;

    /**
     * False when the attribute is missing, so a rating then counts as not anonymous.
     */
    @Json(name = "is_rating_anonymous")
    private boolean isRatingAnonymous;

    public long getItemId() {
        return itemId;
    }

    public boolean isBookmark() {
        return isBookmark;
    }

    public String getNote() {
        return note;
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
