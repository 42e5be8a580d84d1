/*
 * Keeps a component's filter state in step across three places: the filter popup, the adapter
 * callback that holds the selected items, and stored Filter rows in the default Realm. Popup
 * events enter through onCheckStatusChanged, checkSelectAll or updateSelectAllStatus, and
 * activateFavoriteSelection. These edit the callback's selected list and flags, then mirror the
 * select-all state back into the popup. Stored Filter rows are read back by
 * updateTrackListDependsFilter and updateBadgeListDependsFilter to mark items, and are written by
 * the updateFilterListDepends methods and setFavoriteSelected. getFilterHolder finds or creates
 * the special no-track entry and sorts it to the front. The synchronized methods share the class
 * lock, so no two of them run at the same time.
 */
package com.zalviren.carbon.provider.helper;

import androidx.annotation.Nullable;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.base.TrackFilterAdapterCallback;
import com.zalviren.carbon.model.entity.Badge;
import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.model.entity.Event;
import com.zalviren.carbon.model.entity.Filter;
import com.zalviren.carbon.model.entity.FilterItem;
import com.zalviren.carbon.model.entity.FilterPopupItem;
import com.zalviren.carbon.model.entity.Track;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.widget.FilterPopupWindow;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.helper.ResourceHelper;
import com.drarerex.frame.provider.utils.DateHelper;
import com.drarerex.frame.provider.utils.ListUtils;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FilterHelper {
    private static final String TAG = FilterHelper.class.getSimpleName();

    /**
     * Turns on favorite mode by first clearing every inner list in the popup and the callback's
     * selection. setFavoriteEnabled(true) must come after the loop, because clearFilter switches
     * favorite mode off for each holder.
     */
    public static synchronized <T extends FilterItem> void activateFavoriteSelection(
            TrackFilterAdapterCallback<?, T> adapterCallback,
            FilterPopupWindow filterPopupWindow) {
        List<FilterPopupWindow.InnerFilterListHolder> innerFilterListHolders = filterPopupWindow.getInnerFilterListHolders();
        for (FilterPopupWindow.InnerFilterListHolder holder : innerFilterListHolders) {
            filterPopupWindow.clearFilter(holder);
            clearFilter(holder, adapterCallback, filterPopupWindow);
        }
        adapterCallback.setFavoriteEnabled(true);
    }

    /**
     * Reports whether the component has a stored favorite Filter marked selected, without deleting
     * anything, since the private overload gets deleteNotChecked false.
     */
    public static boolean checkIfFavoriteSelected(long componentId) {
        return checkIfFavoriteSelected(componentId, true, false);
    }

    /**
     * Toggles one list's select-all state through updateSelectAllStatus: if select-all is active
     * it is cleared, otherwise every item in itemList becomes selected.
     */
    public static synchronized <T extends FilterItem> void checkSelectAll(FilterPopupWindow.InnerFilterListHolder listHolder,
                                                                          ArrayList<T> itemList, TrackFilterAdapterCallback<?, T> adapterCallback,
                                                                          FilterPopupWindow filterPopupWindow) {
        updateSelectAllStatus(listHolder, !listHolder.isSelectAllActive(), itemList, adapterCallback, filterPopupWindow);
    }

    /**
     * Resets the callback's select-all, no-track and favorite flags and empties its selected list
     * in place. It also clears the holder's checks and select-all mark in the popup.
     */
    private static synchronized <T extends FilterItem> void clearFilter(FilterPopupWindow.InnerFilterListHolder listHolder, TrackFilterAdapterCallback<?,
            T> adapterCallback, FilterPopupWindow filterPopupWindow) {
        adapterCallback.setSelectAllActive(false);
        adapterCallback.setNoTrackActive(false);
        adapterCallback.setFavoriteEnabled(false);
        adapterCallback.getTrackList().clear();
        filterPopupWindow.clearFilter(listHolder);
        filterPopupWindow.setSelectAllActive(listHolder, false);
    }

    /**
     * Passes the query results through copyArrayListProperties while the Realm instance is still
     * open. The try-with-resources closes that instance on return, so the returned list must not
     * rely on live Realm objects.
     */
    private static List<Filter> getComponentFilterList(long componentId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return RealmInteractorImpl.copyArrayListProperties(realm, getComponentFilterListFromRealm(realm, componentId));
        }
    }

    /**
     * Returns live query results bound to the given Realm, so they must be used before that Realm
     * closes. checkIfFavoriteSelected deletes them inside its own open block.
     */
    private static List<Filter> getComponentFilterListFromRealm(Realm realm, long componentId) {
        return realm.where(Filter.class)
                .equalTo("componentId", componentId)
                .findAll();
    }

    /**
     * Looks up the component's row with isFavorite set and copies it out of Realm before the
     * instance closes. setFavoriteSelected treats a null result as meaning no favorite exists yet.
     */
    public static synchronized Filter getFavoriteFilter(long componentId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            Filter filter = RealmInteractorImpl.copyObjectProperties(realm, realm.where(Filter.class)
                    .equalTo("componentId", componentId)
                    .equalTo("isFavorite", true)
                    .findFirst());
            return filter;
        }
    }

    /**
     * Finds or creates the no-track entry for filterList and returns a holder carrying it; a
     * non-null filterList is sorted in place so that entry comes first. An empty or null list
     * returns null unless filterType is 2 or 3, so those two types get a no-track entry even with
     * no other items. The holder's item stays null when no entry could be found or kept.
     */
    @Nullable
    public static synchronized <T extends FilterItem> FilterHolder<T> getFilterHolder(
            List<T> filterList, long componentId, Class<T> clazz, int filterType) {
        boolean emptyFilterList = !ListUtils.isNotEmptyCollection(filterList);
        if (emptyFilterList && 2 != filterType && 3 != filterType)
            return null;
        // Types 2 and 3 may arrive here with a null list, so a fresh list is used to collect a
        // created entry.
        if (filterList == null)
            filterList = new ArrayList<>();

        FilterHolder<T> holder = new FilterHolder<>();

        T itemNoTrack = null;

        String noTrackString = ResourceHelper.getString(R.string.no_tracks_check);
        String noGroupsString = ResourceHelper.getString(R.string.no_groups_check);
        String noCategoryString = ResourceHelper.getString(R.string.no_categories_check);

        // find the no track item
        for (T item : filterList) {
            String itemName = item.getName();
            // An item counts as the no-track entry if it is flagged, or if its name equals one of
            // the three localized check strings. The flag is then set, so the sort below
            // recognises the entry by isNoTrack alone.
            if (item.isNoTrack() ||
                    noTrackString.equals(itemName) ||
                    noGroupsString.equals(itemName) ||
                    noCategoryString.equals(itemName)) {
                itemNoTrack = item;
                itemNoTrack.setNoTrack(true);
                break;
            }
        }

        if (itemNoTrack == null) { // no track item does not exist, so create it
            try {
                long currentTime = DateHelper.currentTimeMillis();
                // Uses the class's no-argument constructor. Any failure here or in the Realm steps
                // below is caught and logged rather than thrown.
                itemNoTrack = clazz.newInstance();
                itemNoTrack.setNoTrack(true);

                // Reuses this component's stored no-track Filter, so the created item keeps its
                // id, name and selection state across calls.
                Filter filterItemNoTrack = FilterHelper.getNoTrackFilter(componentId);

                if (filterItemNoTrack != null) {
                    itemNoTrack.setId(filterItemNoTrack.getId());
                    itemNoTrack.setName(filterItemNoTrack.getName());
                    itemNoTrack.setNotSelected(filterItemNoTrack.isNotSelected());
                } else {
                    // With no stored row, the id is the negated current time, e.g. 1700000000000
                    // becomes -1700000000000.
                    itemNoTrack.setId(-currentTime);
                    itemNoTrack.setName(ResourceHelper.getString(R.string.no_tracks));
                }

                // Only a Track, or a Badge whose component has an event, is linked to its owner
                // and saved. Any other type, or a Badge with no component or event, is discarded,
                // and the holder gets no no-track item.
                boolean saveToRealm = false;
                if (itemNoTrack instanceof Track) {
                    ((Track) itemNoTrack).setComponentId(componentId);
                    saveToRealm = true;
                } else if (itemNoTrack instanceof Badge) {
                    Badge badge = (Badge) itemNoTrack;
                    Component component = ComponentHelper.getComponent(componentId);
                    if (component != null) {
                        Event event = component.getEvent();
                        if (event != null) {
                            badge.setEventId(event.getId());
                            saveToRealm = true;
                        }
                    }
                }

                if (saveToRealm) {
                    // Stored synchronously, then appended to filterList so the sort below includes
                    // it.
                    RealmInteractorImpl.copyToRealmOrUpdateSync(itemNoTrack);
                    filterList.add(itemNoTrack);
                } else {
                    itemNoTrack = null;
                }
            } catch (Throwable e) {
                Logger.e(TAG, "getFilterHolder: ", e);
            }
        }

        if (itemNoTrack != null) {
            // The display name follows filterType: 1 means tracks, 3 categories, 2 groups. Any
            // other value keeps the name found or copied above.
            if (filterType == 1) {
                itemNoTrack.setName(ResourceHelper.getString(R.string.no_tracks));
            } else if (filterType == 3) {
                itemNoTrack.setName(ResourceHelper.getString(R.string.no_categories));
            } else if (filterType == 2) {
                itemNoTrack.setName(ResourceHelper.getString(R.string.no_groups));
            }

            // Puts the no-track entry first and orders the rest by ascending id. For example, ids
            // 5 and 3 plus a no-track entry sort to no-track, 3, 5.
            Collections.sort(filterList, (item, t1) -> {
                if (item.isNoTrack()) return -1;
                if (t1.isNoTrack()) return 1;
                return Long.compare(item.getId(), t1.getId());
            });

            holder.setNoTrackItem(itemNoTrack);
        }

        return holder;
    }

    /**
     * Same lookup as getFavoriteFilter but for the row with isNoTrack set; null when the component
     * has none.
     */
    @Nullable
    public static synchronized Filter getNoTrackFilter(long componentId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            Filter filter = RealmInteractorImpl.copyObjectProperties(realm, realm.where(Filter.class)
                    .equalTo("componentId", componentId)
                    .equalTo("isNoTrack", true)
                    .findFirst());
            return filter;
        }
    }

    /**
     * Select-all starts active only when no item in itemList is marked not selected, so an empty
     * list counts as all selected.
     */
    public static synchronized <T extends FilterItem> void initSelectAllActivation(
            ArrayList<T> itemList, TrackFilterAdapterCallback<?, T> adapterCallback) {
        adapterCallback.setSelectAllActive(isSelectAllActiveBetweenTrackList(itemList));
    }

    /**
     * True when the list holds at least one item other than the no-track entry. A list holding
     * only that entry, or an empty list, offers nothing to filter.
     */
    public static synchronized <T extends FilterItem> boolean isFilterAvailable(List<T> itemNameFilterList) {
        if (ListUtils.isNotEmptyCollection(itemNameFilterList)) {
            for (int i = 0, size = itemNameFilterList.size(); i < size; i++) {
                T item = itemNameFilterList.get(i);
                if (!item.isNoTrack()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns false at the first item marked not selected. With no such item, including an empty
     * list, it returns true.
     */
    public static synchronized <T extends FilterItem> boolean isSelectAllActiveBetweenTrackList(ArrayList<T> list) {
        for (T item : list) {
            if (item.isNotSelected()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Handles one item being checked or unchecked. It leaves favorite mode if that was on, records
     * the new state on the item itself, updates the callback's selected list, then recomputes
     * select-all from itemList.
     */
    public static synchronized <T extends FilterItem> void onCheckStatusChanged(
            FilterPopupWindow.InnerFilterListHolder listHolder, FilterPopupItem popupItem,
            int holderIndex, boolean isChecked,
            TrackFilterAdapterCallback<?, T> adapterCallback, ArrayList<T> itemList,
            FilterPopupWindow filterPopupWindow) {
        if (adapterCallback.isFavoriteEnabled()) {
            adapterCallback.setFavoriteEnabled(false);
            filterPopupWindow.clearFavoriteSelection();
        }

        ArrayList<T> selectedList = adapterCallback.getTrackList();
        // Must come before the select-all check below, which reads each item's not-selected flag
        // from itemList.
        popupItem.setNotSelected(!isChecked);
        if (popupItem.isNoTrack())
            adapterCallback.setNoTrackActive(isChecked);

        // Removing before adding keeps the item in the selected list at most once (by equals) and
        // moves it to the end. The cast assumes popupItem has the list's item type.
        if (isChecked) {
            selectedList.remove(popupItem);
            selectedList.add((T) popupItem);
        } else {
            selectedList.remove(popupItem);
        }

        // Select-all is written to both the callback and the popup so the two stay in step.
        boolean allActive = isSelectAllActiveBetweenTrackList(itemList);
        adapterCallback.setSelectAllActive(allActive);
        filterPopupWindow.setSelectAllActive(listHolder, allActive);
    }

    /**
     * Stores the favorite flag for a component, writing synchronously. When no favorite exists it
     * first creates one with a negated-time id, e.g. -1700000000000.
     */
    public static void setFavoriteSelected(long componentId, boolean isSelected) {
        Filter filter = getFavoriteFilter(componentId);
        if (filter == null) {
            long currentTime = DateHelper.currentTimeMillis();
            filter = new Filter(-currentTime);
            filter.setComponentId(componentId);
            filter.setNoTrack(false);
            filter.setFavorite(true);
        }
        filter.setNotSelected(!isSelected);
        RealmInteractorImpl.copyToRealmOrUpdateSync(filter);
    }

    /**
     * Marks each badge that has a stored Filter with the same id, copying that filter's
     * not-selected flag; badges without a match keep their state. Returns true when any stored
     * Filter is marked not selected. For example, filters with flags false and true yield true,
     * and no filters yield false.
     */
    public static boolean updateBadgeListDependsFilter(ArrayList<Badge> badgeList, long componentId) {
        List<Filter> filterList = getComponentFilterList(componentId);
        boolean isFilterActive = false;
        if (ListUtils.isNotEmptyCollection(filterList)) {
            for (int i = 0, size = filterList.size(); i < size; i++) {
                Filter filter = filterList.get(i);
                if (filter != null) {
                    boolean isFilterSelected = filter.isNotSelected();
                    isFilterActive = isFilterActive || isFilterSelected;
                    // The inner scan stops at the first badge with a matching id, so only the
                    // first of any duplicate ids is updated.
                    for (int j = 0, jSize = badgeList.size(); j < jSize; j++) {
                        Badge badge = badgeList.get(j);
                        if (badge.getId() == filter.getId()) {
                            badge.setNotSelected(isFilterSelected);
                            break;
                        }
                    }
                }
            }
        }
        return isFilterActive;
    }

    /**
     * Writes the chosen badges back. Every badge in filterList is first marked selected. Then each
     * badge in badgeList is marked not selected unless filterList contains it (by equals), and a
     * Filter with that badge's id and state is saved for the component.
     */
    public static void updateFilterListDependsBadgeList(ArrayList<Badge> filterList, ArrayList<Badge> badgeList, long componentId) {
        for (int i = 0, size = filterList.size(); i < size; i++) {
            Badge badge = filterList.get(i);
            badge.setNotSelected(false);
        }

        // An exception stops the loop and is only logged; Filters saved before it stay written.
        try {
            for (int i = 0, size = badgeList.size(); i < size; i++) {
                Badge badge = badgeList.get(i);
                boolean isNotSelected = !filterList.contains(badge);
                badge.setNotSelected(isNotSelected);
                Filter filter = new Filter(badge.getId());
                filter.setComponentId(componentId);
                filter.setNotSelected(isNotSelected);
                filter.setNoTrack(badge.isNoTrack());
                RealmInteractorImpl.copyToRealmOrUpdateSync(filter);
            }
        } catch (Exception e) {
            Logger.e(TAG, "makeEventsOutside: ", e);
        }
    }

    /**
     * Track counterpart of updateFilterListDependsBadgeList. Each Filter takes its component id
     * from the track itself rather than from a parameter.
     */
    public static void updateFilterListDependsTrackList(ArrayList<Track> filterList, ArrayList<Track> trackList) {
        for (int i = 0, size = filterList.size(); i < size; i++) {
            Track track = filterList.get(i);
            track.setNotSelected(false);
        }

        try {
            for (int i = 0, size = trackList.size(); i < size; i++) {
                Track track = trackList.get(i);
                boolean isNotSelected = !filterList.contains(track);
                track.setNotSelected(isNotSelected);
                Filter filter = new Filter(track.getId());
                filter.setComponentId(track.getComponentId());
                filter.setNotSelected(isNotSelected);
                filter.setNoTrack(track.isNoTrack());
                RealmInteractorImpl.copyToRealmOrUpdateSync(filter);
            }
        } catch (Exception e) {
            Logger.e(TAG, "execute: ", e);
        }
    }

    /**
     * Activating replaces the callback's selected list with every item of itemList and clears the
     * other inner lists. It also marks all items selected and turns no-track on when one of them
     * is the no-track entry. Deactivating falls back to clearFilter. Either way, favorite mode is
     * switched off first.
     */
    public static synchronized <T extends FilterItem> void updateSelectAllStatus(FilterPopupWindow.InnerFilterListHolder listHolder,
                                                                                 boolean isActivate, ArrayList<T> itemList,
                                                                                 TrackFilterAdapterCallback<?, T> adapterCallback,
                                                                                 FilterPopupWindow filterPopupWindow) {
        if (adapterCallback.isFavoriteEnabled()) {
            adapterCallback.setFavoriteEnabled(false);
            filterPopupWindow.clearFavoriteSelection();
        }

        if (isActivate) {
            filterPopupWindow.clearAllInnerFiltersExcept(listHolder);

            ArrayList<T> trackList = adapterCallback.getTrackList();
            // Cleared and refilled in place because the same instance from getTrackList is edited
            // elsewhere, e.g. in onCheckStatusChanged.
            trackList.clear();
            trackList.addAll(itemList);

            for (int i = 0, size = trackList.size(); i < size; i++) {
                T track = trackList.get(i);
                track.setNotSelected(false);
                if (track.isNoTrack()) {
                    adapterCallback.setNoTrackActive(true);
                }
            }

            adapterCallback.setSelectAllActive(true);

            filterPopupWindow.setSelectAllActive(listHolder, true);
        } else {
            clearFilter(listHolder, adapterCallback, filterPopupWindow);
        }
    }

    /**
     * Track counterpart of updateBadgeListDependsFilter. It copies each stored Filter's
     * not-selected flag onto the track with the same id and returns whether any Filter is marked
     * not selected.
     */
    public static boolean updateTrackListDependsFilter(ArrayList<Track> trackList, long componentId) {
        List<Filter> filterList = getComponentFilterList(componentId);
        boolean isFilterActive = false;
        if (ListUtils.isNotEmptyCollection(filterList)) {
            for (int i = 0, size = filterList.size(); i < size; i++) {
                Filter filter = filterList.get(i);
                if (filter != null) {
                    boolean isFilterSelected = filter.isNotSelected();
                    isFilterActive = isFilterActive || isFilterSelected;
                    for (int j = 0, jSize = trackList.size(); j < jSize; j++) {
                        Track track = trackList.get(j);
                        if (track.getId() == filter.getId()) {
                            track.setNotSelected(isFilterSelected);
                            break;
                        }
                    }
                }
            }
        }
        return isFilterActive;
    }

    /**
     * Unlike the one-argument form, this one deletes all of the component's Filter rows when a
     * selected favorite is stored but isSelected is false, and then reports false.
     */
    public static boolean checkIfFavoriteSelected(long componentId, boolean isSelected) {
        return checkIfFavoriteSelected(componentId, isSelected, true);
    }

    /**
     * Finds the component's favorite Filter whose not-selected flag is false, and deletes through
     * the live query while the Realm is still open. For example, with a stored selected favorite
     * and deleteNotChecked true, isSelected false deletes and returns false, while isSelected true
     * returns true.
     */
    private static boolean checkIfFavoriteSelected(long componentId, boolean isSelected, boolean deleteNotChecked) {
        try (Realm realm = Realm.getDefaultInstance()) {
            Filter filter = RealmInteractorImpl.copyObjectProperties(realm, realm.where(Filter.class)
                    .equalTo("isFavorite", true)
                    .equalTo("isNotSelected", false)
                    .equalTo("componentId", componentId)
                    .findFirst());
            boolean selected = (filter != null);
            if (deleteNotChecked && selected && !isSelected) {
                RealmInteractorImpl.deleteCascade(getComponentFilterListFromRealm(realm, componentId));
                selected = false;
            }
            return selected;
        }
    }

    ///////////////////////////////////
    // Models
    ///////////////////////////////////

    public static class FilterHolder<T extends FilterItem> {
        /**
         * The no-track entry chosen by getFilterHolder; null until set.
         */
        private T noTrackItem;

        @Nullable
        public T getNoTrackItem() {
            return noTrackItem;
        }

        public void setNoTrackItem(T noTrackItem) {
            this.noTrackItem = noTrackItem;
        }
    }
}
