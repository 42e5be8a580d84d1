package com.zalviren.carbon.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * The Facebook profile of the user signing up.
 */
public class FacebookUser {

    @SerializedName("picture_url")
    private String pictureUrl;

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }
}
