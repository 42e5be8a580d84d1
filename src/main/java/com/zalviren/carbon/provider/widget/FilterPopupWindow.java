package com.zalviren.carbon.provider.widget;

import android.content.Context;
import android.widget.PopupWindow;

import com.zalviren.carbon.model.entity.FilterPopupItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The filter popup of a list: one inner list per kind of filter (tracks, categories, ...), each
 * with its items and a select-all switch, and a favourites switch across them.
 */
public class FilterPopupWindow extends PopupWindow {

    private final List<InnerFilterListHolder> innerFilterListHolders = new ArrayList<>();
    private boolean favoriteSelected;

    public FilterPopupWindow(Context context, List<InnerFilterListHolder> innerFilterListHolders) {
        super(context);
        this.innerFilterListHolders.addAll(innerFilterListHolders);
    }

    public List<InnerFilterListHolder> getInnerFilterListHolders() {
        return innerFilterListHolders;
    }

    /**
     * Unchecks every item of the list.
     */
    public void clearFilter(InnerFilterListHolder listHolder) {
        for (FilterPopupItem item : listHolder.items) {
            item.setNotSelected(true);
        }
    }

    public void setSelectAllActive(InnerFilterListHolder listHolder, boolean selectAllActive) {
        listHolder.selectAllActive = selectAllActive;
    }

    public void clearFavoriteSelection() {
        favoriteSelected = false;
    }

    public boolean isFavoriteSelected() {
        return favoriteSelected;
    }

    public void setFavoriteSelected(boolean favoriteSelected) {
        this.favoriteSelected = favoriteSelected;
    }

    /**
     * Clears the other lists, so only this one holds a selection.
     */
    public void clearAllInnerFiltersExcept(InnerFilterListHolder listHolder) {
        for (InnerFilterListHolder holder : innerFilterListHolders) {
            if (holder != listHolder) {
                clearFilter(holder);
                setSelectAllActive(holder, false);
            }
        }
    }

    public static class InnerFilterListHolder {

        private final List<? extends FilterPopupItem> items;
        private boolean selectAllActive;

        public InnerFilterListHolder(List<? extends FilterPopupItem> items) {
            this.items = items;
        }

        public List<? extends FilterPopupItem> getItems() {
            return items;
        }

        public boolean isSelectAllActive() {
            return selectAllActive;
        }
    }
}
