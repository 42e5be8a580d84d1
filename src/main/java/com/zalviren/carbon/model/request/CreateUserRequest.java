/*
 * Request body for creating a user, with most fields carrying their JSON key in a Gson
 * @SerializedName annotation. The app id is filled from an app integer resource when the object is
 * built and has no getter or setter. Every other field starts null and is set by the caller before
 * the body is sent. The notification key can be written but has no getter.
 */
package com.zalviren.carbon.model.request;

import com.zalviren.carbon.provider.helper.CarbonAppInfoHelper;
import com.google.gson.annotations.SerializedName;

public class CreateUserRequest {
    /**
     * Filled by the field initializer on every construction, so the app's resources must be
     * readable when the request is created.
     */
    @SerializedName("app_id")
    private int appId = CarbonAppInfoHelper.getAppId();
    /**
     * Only setNotificationKey writes this value and no getter reads it, so it is seen only in the
     * serialized body.
     */
    @SerializedName("notification_key")
    private String notificationKey;

    private String bio;
    private String company;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("ghost_id")
    private String ghostId;
    @SerializedName("last_name")
    private String lastName;
    @SerializedName("picture_url")
    private String pictureUrl;
    @SerializedName("place_address")
    private String placeAddress;
    @SerializedName("place_id")
    private String placeId;
    @SerializedName("provider")
    private String provider;
    @SerializedName("provider_uid")
    private String providerUid;
    private String title;
    @SerializedName("token")
    private String token;

    public String getBio() {
        return bio;
    }

    public String getCompany() {
        return company;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getGhostId() {
        return ghostId;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getPlaceAddress() {
        return placeAddress;
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getProvider() {
        return provider;
    }

    public String getProviderUid() {
        return providerUid;
    }

    public String getTitle() {
        return title;
    }

    public String getToken() {
        return token;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setGhostId(String ghostId) {
        this.ghostId = ghostId;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setNotificationKey(final String notificationKey) {
        this.notificationKey = notificationKey;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public void setPlaceAddress(String placeAddress) {
        this.placeAddress = placeAddress;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setProviderUid(String providerUid) {
        this.providerUid = providerUid;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
