/*
 * Holds a profile as Gson reads it. SerializedName maps the snake_case JSON keys onto the fields,
 * and the getters only read them back.
 */
package com.zalviren.carbon.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * The LinkedIn profile of the user signing in.
 */
public class LinkedInUser {

    /**
     * Has no SerializedName, so it binds to the JSON key "uid" by its field name.
     */
    private String uid;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    private String email;
    @SerializedName("picture_url")
    private String pictureUrl;

    public String getUid() {
        return uid;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }
}
