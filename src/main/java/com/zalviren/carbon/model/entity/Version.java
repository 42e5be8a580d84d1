package com.zalviren.carbon.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * The newest Android version of the app and where to get it.
 */
public class Version {

    @SerializedName("current_android_version")
    private String currentAndroidVersion;
    @SerializedName("play_store_url")
    private String playStoreUrl;

    public String getCurrentAndroidVersion() {
        return currentAndroidVersion;
    }

    public String getPlayStoreUrl() {
        return playStoreUrl;
    }
}
