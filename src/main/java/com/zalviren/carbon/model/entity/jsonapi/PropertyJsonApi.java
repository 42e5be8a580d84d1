/*
 * Maps a `properties` resource with only a name, listed inside a property group.
 */
package com.zalviren.carbon.model.entity.jsonapi;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "properties")
public class PropertyJsonApi extends Resource {

    @Json(name = "name")
    private String name;

    public String getName() {
        return name;
    }
}
