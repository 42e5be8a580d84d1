/*
 * Maps an `accounts` JSON:API resource onto a user id, a numeric type id and a detail string;
 * Moshi fills the private fields from the attribute names given in @Json.
 */
package com.zalviren.carbon.model.entity.jsonapi;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "accounts")
public class AccountJsonApi extends Resource {

    @Json(name = "user_id")
    private long userId;

    @Json(name = "type_id")
    private int typeId;

    @Json(name = "detail")
    private String detail;

    public long getUserId() {
        return userId;
    }

    public int getTypeId() {
        return typeId;
    }

    public String getDetail() {
        return detail;
    }
}
