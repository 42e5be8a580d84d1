/*
 * A Realm map of a component, built from a map region resource; getComponent resolves the
 * component in the Realm the caller passes.
 */
package com.zalviren.carbon.model.entity;

import com.google.gson.annotations.SerializedName;
import com.zalviren.carbon.model.entity.jsonapi.MapRegionJsonApi;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A map of a maps component.
 */
public class Map extends RealmObject {

    @PrimaryKey
    private long id;
    private String name;
    @SerializedName("component_id")
    private long componentId;
    @SerializedName("order_value")
    private int orderValue;

    public Map() {
    }

    /**
     * Has no null check, so the resource must not be null; JsonApiIds.convert already drops null
     * entries before calling this. A missing id becomes -1.
     */
    static Map fromJsonApi(MapRegionJsonApi jsonApi) {
        Map map = new Map();
        map.id = JsonApiIds.idOf(jsonApi);
        map.componentId = jsonApi.getComponentId();
        map.name = jsonApi.getName();
        map.orderValue = jsonApi.getOrderValue();
        return map;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getComponentId() {
        return componentId;
    }

    public Component getComponent(Realm realm) {
        return RealmLookup.copyById(realm, Component.class, componentId);
    }
}
