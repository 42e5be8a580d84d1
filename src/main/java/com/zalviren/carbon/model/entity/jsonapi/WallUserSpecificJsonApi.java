/*
 * Holds three arrays of post ids for the user, parsed from number arrays into boxed Long arrays.
 */
package com.zalviren.carbon.model.entity.jsonapi;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * The ids of the wall's posts the user reported, liked and commented on.
 */
@JsonApi(type = "wall_user_specifics")
public class WallUserSpecificJsonApi extends Resource {

    @Json(name = "reported_post_ids")
    private Long[] reportedPostIds;

    @Json(name = "liked_post_ids")
    private Long[] likedPostIds;

    @Json(name = "commented_post_ids")
    private Long[] commentedPostIds;

    /**
     * These getters hand back the stored arrays themselves, so writing into a returned array
     * changes this object; a field that was never parsed stays null.
     */
    public Long[] getReportedPostIds() {
        return reportedPostIds;
    }

    public Long[] getLikedPostIds() {
        return likedPostIds;
    }

    public Long[] getCommentedPostIds() {
        return commentedPostIds;
    }
}
