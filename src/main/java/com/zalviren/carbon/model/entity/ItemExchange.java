/*
 * Stores one user's exchange with an item as a Realm object. fromJsonApi fills all the fields, and
 * the getters only read them back.
 */
package com.zalviren.carbon.model.entity;

import com.zalviren.carbon.model.entity.jsonapi.ItemExchangeJsonApi;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.List;

/**
 * What the current user did with an item: bookmark, note, rating and review.
 */
public class ItemExchange extends RealmObject {

    /**
     * idOf gives -1 when the resource id is missing or not numeric.
     */
    @PrimaryKey
    private long id;
    /**
     * Ties the exchange to the Item with this id.
     */
    private long itemId;
    private boolean isBookmark;
    private String note;
    private int rating;
    private String review;
    private boolean isRatingAnonymous;

    public ItemExchange() {
    }

    /**
     * Also takes an ItemExchangeRateJsonApi, the exchange answered to a rating.
     */
    public static ItemExchange fromJsonApi(ItemExchangeJsonApi jsonApi) {
        // Null in gives null out, so the list overload leaves the entry out.
        if (jsonApi == null) return null;
        ItemExchange exchange = new ItemExchange();
        exchange.id = JsonApiIds.idOf(jsonApi);
        exchange.itemId = jsonApi.getItemId();
        exchange.isBookmark = jsonApi.isBookmark();
        exchange.note = jsonApi.getNote();
        exchange.rating = jsonApi.getRating();
        exchange.review = jsonApi.getReview();
        exchange.isRatingAnonymous = jsonApi.isRatingAnonymous();
        return exchange;
    }

    /**
     * A null list gives an empty list, and null entries are skipped.
     */
    public static List<ItemExchange> fromJsonApi(List<ItemExchangeJsonApi> jsonApis) {
        return JsonApiIds.convert(jsonApis, (ItemExchangeJsonApi jsonApi) -> fromJsonApi(jsonApi));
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
