/*
 * Runs item network calls as RxJava streams and keeps the locally stored Item in step with their
 * results. Each call first resolves the lazily supplied ItemService, then turns the service
 * response into a Single or Completable. Bookmark, note and rating updates all pass the returned
 * exchange through handleItemExchange, which loads the stored item by id from the default Realm,
 * attaches the exchange and saves it. Rating updates then also copy the average and count onto
 * that item and save it a second time. When no stored item exists, the stream fails with a
 * NullPointerException.
 */
package com.zalviren.carbon.provider.network.interactor.item;

import androidx.annotation.Nullable;

import com.zalviren.carbon.model.entity.Item;
import com.zalviren.carbon.model.entity.ItemExchange;
import com.zalviren.carbon.model.entity.RatingDetailItem;
import com.zalviren.carbon.model.entity.jsonapi.ItemExchangeRateJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.base.BaseRateJsonApi;
import com.zalviren.carbon.model.request.BaseBookmarkRequest;
import com.zalviren.carbon.model.request.BaseNoteRequest;
import com.zalviren.carbon.model.request.BaseRateRequest;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.network.service.ItemService;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.realm.Realm;

public class ItemInteractorImpl implements ItemInteractor {

    protected final String TAG = getClass().getSimpleName();

    /**
     * The service arrives as a Single, so every method flatMaps through it and the service is only
     * resolved when the returned stream is subscribed.
     */
    private final Single<ItemService> itemServiceSingle;

    public ItemInteractorImpl(Single<ItemService> itemServiceSingle) {
        this.itemServiceSingle = itemServiceSingle;
    }

    @Override
    public Completable itemContact(long eventId, long itemId, long itemOwnerId) {
        // singleOrError takes the first emission and errors if the service stream is empty. The
        // response body is dropped, so the caller sees only success or failure.
        return itemServiceSingle
                .flatMap(itemService -> itemService.itemContactJsonApi(eventId, itemId, itemOwnerId).singleOrError())
                .ignoreElement();
    }

    @Override
    public Single<Item> updateBookmarkStatus(long eventId, long ownerId, long itemId, boolean bookmark) {
        // fromCallable delays building the request until subscription, so nothing is sent if the
        // stream is never subscribed.
        return Single.fromCallable(() -> new BaseBookmarkRequest(bookmark))
                .flatMap(bookmarkItemRequest -> itemServiceSingle.flatMap(itemService -> itemService.updateBookmarkStatusJsonApi(eventId, ownerId, itemId, bookmarkItemRequest).singleOrError()))
                .flatMap(carbonObjectDocument -> handleItemExchange(itemId, ItemExchange.fromJsonApi(carbonObjectDocument.get())));
    }

    /**
     * Opens the Realm in try-with-resources, so onSuccess is emitted while the Realm is still
     * open. A null exchange leaves the stored item unchanged but still emits it.
     */
    private Single<Item> handleItemExchange(long itemId, @Nullable ItemExchange itemExchange) {

        return Single.create(emitter -> {
            try (Realm realm = Realm.getDefaultInstance()) {

                final Item item = RealmInteractorImpl.getAndCopyFromRealmById(realm, Item.class, itemId);

                if (item != null) {
                    if (itemExchange != null) {
                        item.setItemExchange(itemExchange);
                        // The write runs synchronously before the Realm closes, so subscribers
                        // receive the item only after it has been saved.
                        RealmInteractorImpl.copyToRealmOrUpdateSync(item);
                    }
                    emitter.onSuccess(item);
                    return;
                }
            }
            // Reached only when the lookup returned null; by this point the Realm has already been
            // closed.
            emitter.onError(new NullPointerException("item is null with id: " + itemId));
        });
    }

    @Override
    public Single<Item> updateNote(long eventId, long ownerId, long itemId, String text) {
        return Single.fromCallable(() -> new BaseNoteRequest(text))
                .flatMap(noteRequest -> itemServiceSingle.flatMap(itemService -> itemService.updateNoteJsonApi(eventId, ownerId, itemId, noteRequest).singleOrError()))
                .flatMap(carbonObjectDocument -> handleItemExchange(itemId, ItemExchange.fromJsonApi(carbonObjectDocument.get())));
    }

    @Override
    public Single<Item> updateRate(long eventId, long ownerId, long itemId, RatingDetailItem ratingDetailItem) {
        return Single.fromCallable(() -> {
            BaseRateRequest rateRequest = new BaseRateRequest();
            // The cast narrows the user's rating to int for the request.
            rateRequest.setRating((int) ratingDetailItem.getUserRating());
            rateRequest.setRatingAnonymous(ratingDetailItem.isRateAnonymously());
            // The review text is sent only when reviews are enabled; otherwise the request carries
            // null.
            rateRequest.setReview(ratingDetailItem.isReviewEnabled() ? ratingDetailItem.getUserReview() : null);
            return rateRequest;

        }).flatMap(baseRateRequest -> itemServiceSingle.flatMap(itemService -> itemService.updateRatingJsonApi(eventId, ownerId, itemId, baseRateRequest).singleOrError()))
                .flatMap(baseJsonApiJsonApiCarbonObjectDocument -> {

                    ItemExchangeRateJsonApi itemExchangeRateJsonApi = baseJsonApiJsonApiCarbonObjectDocument.get();

                    return handleItemExchange(itemId, ItemExchange.fromJsonApi(itemExchangeRateJsonApi))
                            .flatMap(item -> {
                                // The rating summary comes from the same response as the exchange.
                                // When it is absent, the item from handleItemExchange is emitted
                                // without a second save.
                                BaseRateJsonApi baseRateJsonApi = itemExchangeRateJsonApi.getItemRateJsonApi();

                                if (baseRateJsonApi != null) {
                                    item.setAverageRating(baseRateJsonApi.getAverageRating());
                                    item.setRatingCount(baseRateJsonApi.getRatingCount());

                                    // This second save is asynchronous, and its Single supplies
                                    // the final result.
                                    return RealmInteractorImpl.copyToRealmOrUpdateAsync(item);
                                }
                                return Single.just(item);
                            });
                });
    }
}
