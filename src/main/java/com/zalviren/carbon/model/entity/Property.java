package com.zalviren.carbon.model.entity;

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

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
