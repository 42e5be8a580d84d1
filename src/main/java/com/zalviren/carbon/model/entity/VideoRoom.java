package com.zalviren.carbon.model.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A video room of a component, as the backend sends it (Gson).
 */
public class VideoRoom implements Serializable {

    private long id;
    private String name;
    @SerializedName("component_id")
    private long componentId;
    private String description;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getComponentId() {
        return componentId;
    }

    public String getDescription() {
        return description;
    }
}
