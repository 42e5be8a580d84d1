/*
 * A Realm-stored track, built either by fromJsonApi from its JSON:API form or by Track(long) with
 * only the id set. Besides the component, name and no-track flag from the payload, it keeps
 * isNotSelected, the filter state that the FilterItem methods read and write. That state is stored
 * with the track and starts as false, so a new track counts as selected. Equality and hashing use
 * the id alone.
 */
package com.zalviren.carbon.model.entity;

import com.google.gson.annotations.SerializedName;
import com.zalviren.carbon.model.entity.jsonapi.TrackJsonApi;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A track of a component (a theme that sessions or items belong to); also a filter choice of the
 * list. The no-track entry (isNoTrack) stands for rows without any track.
 */
public class Track extends RealmObject implements FilterItem {

    @PrimaryKey
    private long id;
    @SerializedName("component_id")
    private long componentId;
    private String name;
    private boolean isNoTrack;
    private boolean isNotSelected;

    public Track() {
    }

    static Track fromJsonApi(TrackJsonApi jsonApi) {
        // There is no null check, so the payload must not be null. isNotSelected is not taken from
        // the payload.
        Track track = new Track(JsonApiIds.idOf(jsonApi));
        track.componentId = jsonApi.getComponentId();
        track.name = jsonApi.getName();
        track.isNoTrack = jsonApi.isNoTrack();
        return track;
    }

    public Track(long id) {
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

    public long getComponentId() {
        return componentId;
    }

    public void setComponentId(long componentId) {
        this.componentId = componentId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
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
        // A filter choice with the same id equals this track even if its name or selection
        // differs, so a set keeps only one of them.
        return o instanceof Track && ((Track) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
