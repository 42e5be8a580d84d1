/*
 * A Realm-stored region that fromJsonApi builds from its JSON:API form, filling the id, component,
 * name, item and session ids, and the maps. fromJsonApi does not touch the itemList and
 * sessionList relations. Gson fills them through the items and sessions keys, and otherwise they
 * stay empty.
 */
package com.zalviren.carbon.model.entity;

import com.google.gson.annotations.SerializedName;
import com.zalviren.carbon.model.entity.jsonapi.RegionJsonApi;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Collection;
import java.util.List;

/**
 * A location of a regions component: the maps that show it, and the items and sessions held there
 * (as ids to look up, and as the region's own copies to fall back on).
 */
public class Region extends RealmObject {

    @PrimaryKey
    private long id;
    @SerializedName("component_id")
    private long componentId;
    private String name;
    @SerializedName("maps")
    private RealmList<Map> mapList = new RealmList<>();
    @SerializedName("item_ids")
    private RealmList<Long> itemIds = new RealmList<>();
    @SerializedName("session_ids")
    private RealmList<Long> sessionIds = new RealmList<>();
    @SerializedName("items")
    private RealmList<Item> itemList = new RealmList<>();
    @SerializedName("sessions")
    private RealmList<Session> sessionList = new RealmList<>();

    public Region() {
    }

    /**
     * There is no null check, so the payload must not be null. When the payload has no id lists,
     * the initialised empty lists are left as they are.
     */
    static Region fromJsonApi(RegionJsonApi jsonApi) {
        Region region = new Region();
        region.id = JsonApiIds.idOf(jsonApi);
        region.componentId = jsonApi.getComponentId();
        region.name = jsonApi.getName();
        if (jsonApi.getItemIds() != null) region.itemIds.addAll(jsonApi.getItemIds());
        if (jsonApi.getSessionIds() != null) region.sessionIds.addAll(jsonApi.getSessionIds());
        region.mapList.addAll(JsonApiIds.convert(jsonApi.getMapRegionJsonApiList(), Map::fromJsonApi));
        return region;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getComponentId() {
        return componentId;
    }

    public List<Map> getMapList() {
        // A null field gives a new empty list that is not attached to the region, so adding to it
        // stores nothing. The item and session list getters below behave the same way.
        return mapList != null ? mapList : new RealmList<>();
    }

    public List<Long> getItemIds() {
        // Unlike the list getters, the id lists are returned as they are, with no null fallback.
        return itemIds;
    }

    public List<Long> getSessionIds() {
        return sessionIds;
    }

    public Collection<Item> getItemList() {
        return itemList != null ? itemList : new RealmList<>();
    }

    public Collection<Session> getSessionList() {
        return sessionList != null ? sessionList : new RealmList<>();
    }
}
