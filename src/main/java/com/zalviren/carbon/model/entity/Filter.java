package com.zalviren.carbon.model.entity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A stored filter choice of one component's list: the id of the track or badge it stands for (or
 * a negative id for the favorites and no-track rows), and whether the user left it unticked.
 */
public class Filter extends RealmObject {

    @PrimaryKey
    private long id;
    private long componentId;
    private String name;
    private boolean isFavorite;
    private boolean isNoTrack;
    private boolean isNotSelected;

    public Filter() {
    }

    public Filter(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setComponentId(long componentId) {
        this.componentId = componentId;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public void setNoTrack(boolean noTrack) {
        isNoTrack = noTrack;
    }

    public boolean isNotSelected() {
        return isNotSelected;
    }

    public void setNotSelected(boolean notSelected) {
        isNotSelected = notSelected;
    }
}
