package com.zalviren.carbon.model.entity;

import com.google.gson.annotations.SerializedName;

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
