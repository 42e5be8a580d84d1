/*
 * Maps an `items` JSON:API resource of a component: text fields, picture and web URLs, order
 * value, id lists pointing at related items, sessions and video rooms, an owner id, rating
 * figures, and tracks, property groups and regions as relationships. The id lists are plain
 * attributes, while the three relationship getters resolve linked resources.
 */
package com.zalviren.carbon.model.entity.jsonapi;

import com.squareup.moshi.Json;

import java.util.ArrayList;
import java.util.List;

import moe.banana.jsonapi2.HasMany;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "items")
public class ItemJsonApi extends Resource {

    @Json(name = "component_id")
    private long componentId;

    @Json(name = "name")
    private String name;

    @Json(name = "info")
    private String info;

    @Json(name = "overview")
    private String overview;

    @Json(name = "picture_url")
    private String pictureUrl;

    @Json(name = "url")
    private String url;

    /**
     * Raw string kept beside url.
     */
    @Json(name = "web_platform")
    private String webPlatform;

    @Json(name = "outcome")
    private String outcome;

    @Json(name = "order_value")
    private int orderValue;

    /**
     * Plain attribute lists of ids, not relationships, so they are null when absent, unlike the
     * relationship getters below, which fall back to an empty list.
     */
    @Json(name = "item_ids")
    private List<Long> itemIds;

    @Json(name = "session_ids")
    private List<Long> sessionIds;

    @Json(name = "video_room_ids")
    private List<Long> videoRoomIds;

    @Json(name = "owner_id")
    private long ownerId;

    /**
     * Average as the API reports it; read alongside ratingCount, and nothing here recomputes it
     * from individual ratings.
     */
    @Json(name = "average_rating")
    private double averageRating;

    /**
     * A long, so counts above the int range still fit.
     */
    @Json(name = "rating_count")
    private long ratingCount;

    @Json(name = "tracks")
    private HasMany<TrackJsonApi> tracks;

    @Json(name = "property_groups")
    private HasMany<PropertyGroupJsonApi> propertyGroups;

    @Json(name = "regions")
    private HasMany<RegionJsonApi> regions;

    public long getComponentId() {
        return componentId;
    }

    public String getName() {
        return name;
    }

    public String getInfo() {
        return info;
    }

    public String getOverview() {
        return overview;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getWebPlatform() {
        return webPlatform;
    }

    public String getOutcome() {
        return outcome;
    }

    public int getOrderValue() {
        return orderValue;
    }

    public List<Long> getItemIds() {
        return itemIds;
    }

    public List<Long> getSessionIds() {
        return sessionIds;
    }

    public List<Long> getVideoRoomIds() {
        return videoRoomIds;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public double getAverageRating() {
        return averageRating;
    }

    public long getRatingCount() {
        return ratingCount;
    }

    /**
     * Each relationship getter returns the linked resources, or a new empty list when the
     * relationship is absent, so callers can iterate without a null check.
     */
    public List<TrackJsonApi> getTrackJsonApiList() {
        return tracks != null ? tracks.get() : new ArrayList<>();
    }

    public List<PropertyGroupJsonApi> getPropertyGroupJsonApiList() {
        return propertyGroups != null ? propertyGroups.get() : new ArrayList<>();
    }

    public List<RegionJsonApi> getRegionJsonApiList() {
        return regions != null ? regions.get() : new ArrayList<>();
    }
}
