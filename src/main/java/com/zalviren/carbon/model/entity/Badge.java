/*
 * A Realm record of an event badge, built from its JSON:API form. It is also a FilterItem, so the
 * filter popup can tick or untick it. Identity rests on the id alone, so the same badge from
 * separate loads matches in sets and lists.
 */
package com.zalviren.carbon.model.entity;

import com.zalviren.carbon.model.entity.jsonapi.BadgeJsonApi;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A group label attendees of an event carry; also a filter choice of the attendee list. The
 * no-track badge (isNoTrack) stands for attendees without any badge.
 */
public class Badge extends RealmObject implements FilterItem {

    @PrimaryKey
    private long id;
    private long eventId;
    private String name;
    private String color;
    private boolean isNoTrack;
    /**
     * fromJsonApi does not set this, so a freshly parsed badge starts ticked (false), and only
     * setNotSelected changes it.
     */
    private boolean isNotSelected;

    public Badge() {
    }

    /**
     * Copies the id, event, name, color and no-track flag. The method is package-private, so
     * parsers in this package, such as Event.fromJsonApi, build badges this way.
     */
    static Badge fromJsonApi(BadgeJsonApi jsonApi) {
        Badge badge = new Badge(JsonApiIds.idOf(jsonApi));
        badge.eventId = jsonApi.getEventId();
        badge.name = jsonApi.getName();
        badge.color = jsonApi.getColor();
        badge.isNoTrack = jsonApi.isNoTrack();
        return badge;
    }

    public Badge(long id) {
        this.id = id;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public void setColor(String color) {
        this.color = color;
    }

    @Override
    public boolean isNoTrack() {
        return isNoTrack;
    }

    @Override
    public void setNoTrack(boolean noTrack) {
        isNoTrack = noTrack;
    }

    @Override
    public boolean isNotSelected() {
        return isNotSelected;
    }

    @Override
    public void setNotSelected(boolean notSelected) {
        isNotSelected = notSelected;
    }

    @Override
    public boolean equals(Object o) {
        // Compares only the id, so a change of name or color keeps two badges equal; hashCode
        // hashes the same id to stay consistent.
        return o instanceof Badge && ((Badge) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
