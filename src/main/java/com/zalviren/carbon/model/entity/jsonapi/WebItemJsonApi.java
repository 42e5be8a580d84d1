/*
 * Maps a web_items resource of a component with a name and a URL string, each read-only after
 * parsing.
 */
package com.zalviren.carbon.model.entity.jsonapi;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "web_items")
public class WebItemJsonApi extends Resource {

    @Json(name = "component_id")
    private long componentId;

    @Json(name = "name")
    private String name;

    @Json(name = "url")
    private String url;

    public long getComponentId() {
        return componentId;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
