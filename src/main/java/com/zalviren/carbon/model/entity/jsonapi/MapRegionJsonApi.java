/*
 * Maps a `map_regions` resource: the owning component id, a name and an order value, all plain
 * attributes with no relationships.
 */
package com.zalviren.carbon.model.entity.jsonapi;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "map_regions")
public class MapRegionJsonApi extends Resource {

    @Json(name = "component_id")
    private long componentId;

    @Json(name = "name")
    private String name;

    @Json(name = "order_value")
    private int orderValue;

    public long getComponentId() {
        return componentId;
    }

    public String getName() {
        return name;
    }

    public int getOrderValue() {
        return orderValue;
    }
}
