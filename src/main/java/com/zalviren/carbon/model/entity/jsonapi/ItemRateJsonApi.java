/*
 * Declares the `item_rates` type; all its fields come from BaseRateJsonApi.
 */
package com.zalviren.carbon.model.entity.jsonapi;

import com.zalviren.carbon.model.entity.jsonapi.base.BaseRateJsonApi;

import moe.banana.jsonapi2.JsonApi;

@JsonApi(type = "item_rates")
public class ItemRateJsonApi extends BaseRateJsonApi {
}
