package com.zalviren.carbon.model.entity;

import com.zalviren.carbon.model.entity.jsonapi.ComponentJsonApi;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.List;

/**
 * One feature of an event (agenda, attendees, wall, maps ...). typeId tells which: 1 overview,
 * 2 sessions, 3 attendees, 4 announcements, 5 social accounts, 6/8/14 items, 7 wall, 9 web item,
 * 10 maps, 11 regions, 13 QR, 15 live stream.
 */
public class Component extends RealmObject {

    @PrimaryKey
    private long id;
    private long eventId;
    private int typeId;
    private int featureTypeId;
    private String name;
    private int orderValue;
    private Settings settings;

    public Component() {
    }

    public static Component fromJsonApi(ComponentJsonApi jsonApi) {
        if (jsonApi == null) return null;
        Component component = new Component();
        component.id = JsonApiIds.idOf(jsonApi);
        component.eventId = jsonApi.getEventId();
        component.typeId = jsonApi.getTypeId();
        component.featureTypeId = jsonApi.getFeatureTypeId();
        component.name = jsonApi.getName();
        component.orderValue = jsonApi.getOrderValue();
        component.settings = Settings.fromJsonApi(component.id, jsonApi.getSettings());
        return component;
    }

    public static List<Component> fromJsonApi(List<ComponentJsonApi> jsonApis) {
        return JsonApiIds.convert(jsonApis, (ComponentJsonApi jsonApi) -> fromJsonApi(jsonApi));
    }

    public long getId() {
        return id;
    }

    public long getEventId() {
        return eventId;
    }

    public int getTypeId() {
        return typeId;
    }

    public int getFeatureTypeId() {
        return featureTypeId;
    }

    public String getName() {
        return name;
    }

    public int getOrderValue() {
        return orderValue;
    }

    // A component without settings is visible and has every optional feature off.
    public boolean isHidden() {
        return settings != null && settings.isHidden();
    }

    public boolean isSessionReminderEnabled() {
        return settings != null && settings.isSessionReminderEnabled();
    }

    public boolean isReviewEnabled() {
        return settings != null && settings.isReviewEnabled();
    }

    public boolean isRatingsEnabled() {
        return settings != null && settings.isRatingsEnabled();
    }

    public boolean isAnonymousReviewEnabled() {
        return settings != null && settings.isAnonymousReviewEnabled();
    }

    /**
     * The event this component belongs to, as an unmanaged copy; null when it is not stored.
     */
    public Event getEvent() {
        return RealmLookup.copyById(Event.class, eventId);
    }

    public Event getEvent(Realm realm) {
        return RealmLookup.copyById(realm, Event.class, eventId);
    }
}
