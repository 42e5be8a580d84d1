package com.zalviren.carbon.model.entity;

import com.drarerex.frame.model.Day;

/**
 * A day of the agenda calendar strip. selectionActive tells that the day has sessions and can be
 * picked; selected that it is the day shown.
 */
public class CalendarItem {

    private final Day day;
    private boolean isSelected;
    private boolean isSelectionActive;

    public CalendarItem(Day day) {
        this.day = day;
    }

    public Day getDay() {
        return day;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isSelectionActive() {
        return isSelectionActive;
    }

    public void setSelectionActive(boolean selectionActive) {
        isSelectionActive = selectionActive;
    }
}
