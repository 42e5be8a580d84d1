/*
 * Maps a social_accounts resource of a component: an int type id and a detail string.
 * BaseAccountRequest sends the same type_id and detail pair.
 */
package com.zalviren.carbon.model.entity.jsonapi;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "social_accounts")
public class SocialAccountJsonApi extends Resource {

    @Json(name = "component_id")
    private long componentId;

    @Json(name = "type_id")
    private int typeId;

    @Json(name = "detail")
    private String detail;

    public long getComponentId() {
        return componentId;
    }

    public int getTypeId() {
        return typeId;
    }

    public String getDetail() {
        return detail;
    }
}
