/*
 * Shares averageRating and ratingCount among rating resources. It has no JsonApi type of its own,
 * so only subclasses such as SessionRateJsonApi register one.
 */
package com.zalviren.carbon.model.entity.jsonapi.base;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.Resource;

/**
 * The rating summary of a session or an item.
 */
public abstract class BaseRateJsonApi extends Resource {

    @Json(name = "average_rating")
    private double averageRating;

    @Json(name = "rating_count")
    private long ratingCount;

    public double getAverageRating() {
        return averageRating;
    }

    public long getRatingCount() {
        return ratingCount;
    }
}
