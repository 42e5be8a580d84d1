package com.zalviren.carbon.provider.network.interactor.item;

import com.zalviren.carbon.model.entity.Item;
import com.zalviren.carbon.model.entity.RatingDetailItem;

import io.reactivex.Completable;
import io.reactivex.Single;

public interface ItemInteractor {

    Completable itemContact(long eventId, long itemId, long itemOwnerId);

    /**
     * The item's exchange is stored under ownerId; itemId names the stored Item that gets the
     * answer.
     */
    Single<Item> updateBookmarkStatus(long eventId, long ownerId, long itemId, boolean bookmark);

    Single<Item> updateNote(long eventId, long ownerId, long itemId, String text);

    Single<Item> updateRate(long eventId, long ownerId, long itemId, RatingDetailItem ratingDetailItem);
}
