/*
 * Realm-stored announcement with three roles: an internal-link target through targetType,
 * targetId, url and webPlatform, a row of the what's-up feed, and a child of its announcements
 * component. The component is never held as a reference; each getComponent call looks it up by
 * componentId.
 */
package com.zalviren.carbon.model.entity;

import com.google.gson.annotations.SerializedName;
import com.zalviren.carbon.model.base.ComponentChild;
import com.zalviren.carbon.model.base.WhatsUpItem;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A message of an announcements component, posted at postTime (epoch seconds). It may link to an
 * item or session of the app (targetType, targetId) or to a URL.
 */
public class Announcement extends RealmObject implements InternalLinkItem, WhatsUpItem, ComponentChild {

    @PrimaryKey
    private long id;
    @SerializedName("component_id")
    private long componentId;
    private String title;
    @SerializedName("post_time")
    private long postTime;
    @SerializedName("target_type")
    private String targetType;
    @SerializedName("target_id")
    private long targetId;
    private String url;
    @SerializedName("web_platform")
    private String webPlatform;

    /**
     * Public no-argument constructor that Realm requires.
     */
    public Announcement() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Epoch seconds, not milliseconds, so multiply by 1000 before handing it to java.util.Date,
     * e.g. 1700000000 becomes 1700000000000.
     */
    public long getPostTime() {
        return postTime;
    }

    @Override
    public long getComponentId() {
        return componentId;
    }

    @Override
    public Component getComponent() {
        // Looks the component up through RealmLookup on every call instead of keeping a link
        // field; the overload below does the same in a Realm the caller already holds.
        return RealmLookup.copyById(Component.class, componentId);
    }

    public Component getComponent(Realm realm) {
        return RealmLookup.copyById(realm, Component.class, componentId);
    }

    @Override
    public String getTargetType() {
        return targetType;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }

    @Override
    public long getTargetId() {
        return targetId;
    }

    public void setTargetId(long targetId) {
        this.targetId = targetId;
    }

    @Override
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getWebPlatform() {
        return webPlatform;
    }

    public void setWebPlatform(String webPlatform) {
        this.webPlatform = webPlatform;
    }

    @Override
    public int getWhatsUpType() {
        // Always 3, so feed rows of this class are treated as announcements.
        return 3;
    }
}
