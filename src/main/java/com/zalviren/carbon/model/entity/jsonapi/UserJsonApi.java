/*
 * Maps a users resource: name, title, company, bio, place, picture, email, uid and a ghost flag as
 * plain attributes, plus a to-many accounts link resolved into AccountJsonApi objects. Every field
 * is private with only a getter, so an instance holds what was parsed and offers no way to change
 * it.
 */
package com.zalviren.carbon.model.entity.jsonapi;

import com.squareup.moshi.Json;

import java.util.ArrayList;
import java.util.List;

import moe.banana.jsonapi2.HasMany;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "users")
public class UserJsonApi extends Resource {

    @Json(name = "first_name")
    private String firstName;

    @Json(name = "last_name")
    private String lastName;

    @Json(name = "title")
    private String title;

    @Json(name = "company")
    private String company;

    @Json(name = "bio")
    private String bio;

    /**
     * placeAddress and placeId arrive as two separate strings; neither is derived from the other
     * here.
     */
    @Json(name = "place_address")
    private String placeAddress;

    @Json(name = "place_id")
    private String placeId;

    @Json(name = "picture_url")
    private String pictureUrl;

    @Json(name = "email")
    private String email;

    @Json(name = "uid")
    private String uid;

    @Json(name = "is_ghost")
    private boolean isGhost;

    @Json(name = "accounts")
    private HasMany<AccountJsonApi> accounts;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getTitle() {
        return title;
    }

    public String getCompany() {
        return company;
    }

    public String getBio() {
        return bio;
    }

    public String getPlaceAddress() {
        return placeAddress;
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getEmail() {
        return email;
    }

    public String getUid() {
        return uid;
    }

    public boolean isGhost() {
        return isGhost;
    }

    public List<AccountJsonApi> getAccountJsonApiList() {
        // Returns a fresh empty list when the accounts field is null, so callers can iterate
        // directly.
        return accounts != null ? accounts.get() : new ArrayList<>();
    }
}
