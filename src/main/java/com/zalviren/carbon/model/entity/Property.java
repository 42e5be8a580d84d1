/*
 * A Realm property group of an item, built from its JSON:API form with only id and name.
 */
package com.zalviren.carbon.model.entity;

import com.zalviren.carbon.model.entity.jsonapi.PropertyGroupJsonApi;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A named property group of an item.
 */
public class Property extends RealmObject {

    @PrimaryKey
    private long id;
    private String name;

    public Property() {
    }

    /**
     * Has no null check; callers go through JsonApiIds.convert, which drops null resources first.
     * A missing or non-numeric id becomes -1.
     */
    static Property fromJsonApi(PropertyGroupJsonApi jsonApi) {
        Property property = new Property();
        property.id = JsonApiIds.idOf(jsonApi);
        property.name = jsonApi.getName();
        return property;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
