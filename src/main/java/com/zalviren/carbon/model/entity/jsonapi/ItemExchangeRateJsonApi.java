/*
 * Adds an item_rate relationship to the item exchange fields under the `item_exchange_rates` type.
 */
package com.zalviren.carbon.model.entity.jsonapi;

import androidx.annotation.Nullable;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.HasOne;
import moe.banana.jsonapi2.JsonApi;

@JsonApi(type = "item_exchange_rates")
public class ItemExchangeRateJsonApi extends ItemExchangeJsonApi {

    @Json(name = "item_rate")
    private HasOne<ItemRateJsonApi> itemRate;

    /**
     * Null when the exchange has no linked item rate.
     */
    @Nullable
    public ItemRateJsonApi getItemRateJsonApi() {
        return itemRate != null ? itemRate.get() : null;
    }
}
