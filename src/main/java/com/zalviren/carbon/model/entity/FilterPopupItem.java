package com.zalviren.carbon.model.entity;

/**
 * A row of the filter popup that the user ticks or unticks.
 */
public interface FilterPopupItem {
    boolean isNoTrack();

    void setNotSelected(boolean notSelected);
}
