package com.zalviren.carbon.model.entity;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * An extra tab of a session or live stream player that opens a web page.
 */
public class CustomTab extends RealmObject implements OpenUrlItem {

    private String name;
    private String url;
    @SerializedName("web_platform")
    private String webPlatform;

    public CustomTab() {
    }

    public String getName() {
        return name;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getWebPlatform() {
        return webPlatform;
    }
}
