/*
 * Maps a regions resource of a component: its name, the ids of linked items and sessions as plain
 * number lists, and a to-many maps relationship resolved into MapRegionJsonApi objects.
 */
package com.zalviren.carbon.model.entity.jsonapi;

import com.squareup.moshi.Json;

import java.util.ArrayList;
import java.util.List;

import moe.banana.jsonapi2.HasMany;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "regions")
public class RegionJsonApi extends Resource {

    @Json(name = "component_id")
    private long componentId;

    @Json(name = "name")
    private String name;

    @Json(name = "item_ids")
    private List<Long> itemIds;

    @Json(name = "session_ids")
    private List<Long> sessionIds;

    @Json(name = "maps")
    private HasMany<MapRegionJsonApi> maps;

    public long getComponentId() {
        return componentId;
    }

    public String getName() {
        return name;
    }

    public List<Long> getItemIds() {
        return itemIds;
    }

    public List<Long> getSessionIds() {
        return sessionIds;
    }

    public List<MapRegionJsonApi> getMapRegionJsonApiList() {
        // Falls back to a fresh empty list when the relationship field is null, so callers can
        // iterate without a null check.
        return maps != null ? maps.get() : new ArrayList<>();
    }
}
