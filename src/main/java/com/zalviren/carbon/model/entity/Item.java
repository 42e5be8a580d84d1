/*
 * Holds one entry of a custom list as a Realm object. fromJsonApi copies the scalar fields and
 * turns the nested track, property group and region resources into their own entities through
 * JsonApiIds.convert. Linked items, sessions and video rooms are kept only as id lists, not as
 * objects. The user's exchange is not filled by the conversion; it is attached later through
 * setItemExchange, and fresh rating totals come in through the two rating setters. The component
 * is looked up by componentId on each call of getComponent.
 */
package com.zalviren.carbon.model.entity;

import com.zalviren.carbon.model.base.ComponentChild;
import com.zalviren.carbon.model.base.WhatsUpItem;
import com.zalviren.carbon.model.entity.jsonapi.ItemJsonApi;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.List;

/**
 * An entry of a custom list component (exhibitors, speakers, attachments ...). outcome "link"
 * opens url (in the app when webPlatform is "inApp"), "details" opens the detail page with the
 * overview (HTML) and the linked items, sessions and regions.
 */
public class Item extends RealmObject implements OpenUrlItem, WhatsUpItem, ComponentChild {

    /**
     * When the resource id is missing or not numeric, idOf gives -1, so every such item gets the
     * key -1.
     */
    @PrimaryKey
    private long id;
    private long componentId;
    private long ownerId;
    private String name;
    private String info;
    private String overview;
    private String pictureUrl;
    private String url;
    private String webPlatform;
    private String outcome;
    private int orderValue;
    private ItemExchange itemExchange;
    private RealmList<Track> tracks = new RealmList<>();
    private RealmList<Long> itemIds = new RealmList<>();
    private RealmList<Long> sessionIds = new RealmList<>();
    private RealmList<Long> videoRoomIds = new RealmList<>();
    private RealmList<Property> propertyGroups = new RealmList<>();
    private RealmList<Region> regions = new RealmList<>();
    private double averageRating;
    private long ratingCount;

    public Item() {
    }

    /**
     * Null in gives null out, which lets the list overload drop the entry. The id lists are copied
     * only when present, so a missing list leaves the empty RealmList rather than null. The nested
     * lists need no check because convert turns a null list into an empty one and skips null
     * entries.
     */
    public static Item fromJsonApi(ItemJsonApi jsonApi) {
        if (jsonApi == null) return null;
        Item item = new Item();
        item.id = JsonApiIds.idOf(jsonApi);
        item.componentId = jsonApi.getComponentId();
        item.ownerId = jsonApi.getOwnerId();
        item.name = jsonApi.getName();
        item.info = jsonApi.getInfo();
        item.overview = jsonApi.getOverview();
        item.pictureUrl = jsonApi.getPictureUrl();
        item.url = jsonApi.getUrl();
        item.webPlatform = jsonApi.getWebPlatform();
        item.outcome = jsonApi.getOutcome();
        item.orderValue = jsonApi.getOrderValue();
        if (jsonApi.getItemIds() != null) item.itemIds.addAll(jsonApi.getItemIds());
        if (jsonApi.getSessionIds() != null) item.sessionIds.addAll(jsonApi.getSessionIds());
        if (jsonApi.getVideoRoomIds() != null) item.videoRoomIds.addAll(jsonApi.getVideoRoomIds());
        item.averageRating = jsonApi.getAverageRating();
        item.ratingCount = jsonApi.getRatingCount();
        item.tracks.addAll(JsonApiIds.convert(jsonApi.getTrackJsonApiList(), Track::fromJsonApi));
        item.propertyGroups.addAll(JsonApiIds.convert(jsonApi.getPropertyGroupJsonApiList(), Property::fromJsonApi));
        item.regions.addAll(JsonApiIds.convert(jsonApi.getRegionJsonApiList(), Region::fromJsonApi));
        return item;
    }

    /**
     * Null entries are left out; a null list gives an empty list.
     */
    public static List<Item> fromJsonApi(List<ItemJsonApi> jsonApis) {
        return JsonApiIds.convert(jsonApis, (ItemJsonApi jsonApi) -> fromJsonApi(jsonApi));
    }

    public long getId() {
        return id;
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

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getWebPlatform() {
        return webPlatform;
    }

    public String getOutcome() {
        return outcome;
    }

    public int getOrderValue() {
        return orderValue;
    }

    @Override
    public long getComponentId() {
        return componentId;
    }

    /** The exhibitor or sponsor behind the item, whom bookmarks, notes and contacts go to. */
    public long getOwnerId() {
        return ownerId;
    }

    /**
     * Looks up the component without a Realm from the caller; the overload below uses the Realm it
     * is given.
     */
    @Override
    public Component getComponent() {
        return RealmLookup.copyById(Component.class, componentId);
    }

    public Component getComponent(Realm realm) {
        return RealmLookup.copyById(realm, Component.class, componentId);
    }

    /**
     * Null until setItemExchange is called; toString then reports no bookmark, a null note and
     * rating 0.
     */
    public ItemExchange getItemExchange() {
        return itemExchange;
    }

    public void setItemExchange(ItemExchange itemExchange) {
        this.itemExchange = itemExchange;
    }

    public List<Track> getTracks() {
        return tracks;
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

    public List<Property> getPropertyGroups() {
        return propertyGroups;
    }

    public List<Region> getRegions() {
        return regions;
    }

    public void setAverageRating(double averageRating) {
        this.averageRating = averageRating;
    }

    public void setRatingCount(long ratingCount) {
        this.ratingCount = ratingCount;
    }

    /**
     * Every item reports the same type code.
     */
    @Override
    public int getWhatsUpType() {
        return 4;
    }

    /**
     * Items are the same when their ids are; toString tells whether their content differs.
     */
    @Override
    public boolean equals(Object o) {
        // Only the id counts, so two copies with different names or ratings are equal, and a set
        // keyed by Item keeps just one of them.
        return o instanceof Item && ((Item) o).id == id;
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, matching equals.
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        // Tracks appear by id only, and video room ids, property groups and regions are not part
        // of the string, so changes to them do not show here.
        return "Item{id=" + id + ", componentId=" + componentId + ", ownerId=" + ownerId + ", name=" + name + ", info=" + info
                + ", overview=" + overview + ", pictureUrl=" + pictureUrl + ", url=" + url
                + ", webPlatform=" + webPlatform + ", outcome=" + outcome + ", orderValue=" + orderValue
                + ", tracks=" + ids(tracks) + ", itemIds=" + itemIds + ", sessionIds=" + sessionIds
                + ", averageRating=" + averageRating + ", ratingCount=" + ratingCount
                + ", bookmark=" + (itemExchange != null && itemExchange.isBookmark())
                + ", note=" + (itemExchange != null ? itemExchange.getNote() : null)
                + ", rating=" + (itemExchange != null ? itemExchange.getRating() : 0) + "}";
    }

    /**
     * Example: tracks with ids 3 and 7 give "[3 7 ]", with a trailing space; a null or empty list
     * gives "[]".
     */
    private static String ids(List<Track> tracks) {
        StringBuilder ids = new StringBuilder("[");
        if (tracks != null) for (Track track : tracks) ids.append(track.getId()).append(' ');
        return ids.append(']').toString();
    }
}
