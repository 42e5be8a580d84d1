/*
 * A Realm record that holds the overview text of one component, with the owning component's id
 * read from the component_id JSON field.
 */
package com.zalviren.carbon.model.entity;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The overview text (HTML) of an overview component.
 */
public class Description extends RealmObject {

    @PrimaryKey
    private long id;
    @SerializedName("component_id")
    private long componentId;
    private String overview;

    public Description() {
    }

    public String getOverview() {
        return overview;
    }
}
