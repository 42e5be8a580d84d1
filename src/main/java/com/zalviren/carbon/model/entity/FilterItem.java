package com.zalviren.carbon.model.entity;

import io.realm.RealmModel;

/**
 * A stored filter choice (a track or a badge). Implementors keep a public no-arg constructor.
 */
public interface FilterItem extends RealmModel, FilterPopupItem {
    long getId();

    void setId(long id);

    String getName();

    void setName(String name);

    boolean isNoTrack();

    void setNoTrack(boolean noTrack);

    boolean isNotSelected();

    void setNotSelected(boolean notSelected);
}
