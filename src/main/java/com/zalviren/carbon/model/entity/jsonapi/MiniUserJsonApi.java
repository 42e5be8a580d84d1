/*
 * Maps a `mini_users` resource, the short user form linked from comments, posts and mini
 * attendees: first and last name, title, company and picture URL. Any attribute missing from the
 * payload stays null.
 */
package com.zalviren.carbon.model.entity.jsonapi;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "mini_users")
public class MiniUserJsonApi extends Resource {

    @Json(name = "first_name")
    private String firstName;

    @Json(name = "last_name")
    private String lastName;

    @Json(name = "title")
    private String title;

    @Json(name = "company")
    private String company;

    @Json(name = "picture_url")
    private String pictureUrl;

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

    public String getPictureUrl() {
        return pictureUrl;
    }
}
