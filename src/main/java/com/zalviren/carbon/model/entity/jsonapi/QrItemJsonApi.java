/*
 * Maps a `qr_items` resource: the owning component id and a code string, kept exactly as the API
 * sends it.
 */
package com.zalviren.carbon.model.entity.jsonapi;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "qr_items")
public class QrItemJsonApi extends Resource {

    @Json(name = "component_id")
    private long componentId;

    @Json(name = "code")
    private String code;

    public long getComponentId() {
        return componentId;
    }

    public String getCode() {
        return code;
    }
}
