/*
 * Stores the web page of a web item component as a Realm object and builds it from its JSON:API
 * resource. fromJsonApi copies the id, component id and URL, and the getters serve URL and web
 * platform through OpenUrlItem.
 */
package com.zalviren.carbon.model.entity;

import com.zalviren.carbon.model.entity.jsonapi.WebItemJsonApi;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The web page a web item component opens.
 */
public class WebItem extends RealmObject implements OpenUrlItem {

    /**
     * Realm keeps id unique among stored WebItem rows.
     */
    @PrimaryKey
    private long id;
    private long componentId;
    private String url;
    private String webPlatform;

    public WebItem() {
    }

    /**
     * Returns null for a null resource, so callers can pass an absent resource straight through.
     */
    public static WebItem fromJsonApi(WebItemJsonApi jsonApi) {
        if (jsonApi == null) return null;
        WebItem webItem = new WebItem();
        webItem.id = JsonApiIds.idOf(jsonApi);
        webItem.componentId = jsonApi.getComponentId();
        webItem.url = jsonApi.getUrl();
        return webItem;
    }

    public long getId() {
        return id;
    }

    public long getComponentId() {
        return componentId;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getWebPlatform() {
        return webPlatform;
    }
}
