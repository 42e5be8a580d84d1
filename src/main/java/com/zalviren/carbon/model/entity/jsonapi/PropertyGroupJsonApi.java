/*
 * Maps a `property_groups` resource: a name, and its properties as a has-many relationship that
 * getPropertyJsonApiList returns, or replaces with a new empty list when absent. Items link to
 * groups through their property_groups relationship.
 */
package com.zalviren.carbon.model.entity.jsonapi;

import com.squareup.moshi.Json;

import java.util.ArrayList;
import java.util.List;

import moe.banana.jsonapi2.HasMany;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "property_groups")
public class PropertyGroupJsonApi extends Resource {

    @Json(name = "name")
    private String name;

    @Json(name = "properties")
    private HasMany<PropertyJsonApi> properties;

    public String getName() {
        return name;
    }

    public List<PropertyJsonApi> getPropertyJsonApiList() {
        return properties != null ? properties.get() : new ArrayList<>();
    }
}
