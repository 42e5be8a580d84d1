/*
 * Reads Component and WebItem records from Realm and passes them through
 * RealmInteractorImpl.copyObjectProperties before returning them. Overloads without a Realm open
 * the default instance in try-with-resources, so it closes before they return. ComponentChild
 * items are grouped per component and the groups are ordered by component order value. The output
 * is a track list plus a flat item list with a Header row before each group. A separate sort
 * orders components for global search by a base type order.
 */
package com.zalviren.carbon.provider.helper;

import android.util.Pair;

import androidx.annotation.Nullable;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.base.ComponentChild;
import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.model.entity.Header;
import com.zalviren.carbon.model.entity.Track;
import com.zalviren.carbon.model.entity.WebItem;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.drarerex.frame.provider.helper.ResourceHelper;
import com.drarerex.frame.provider.utils.ListUtils;

import io.reactivex.Single;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class ComponentHelper {

    @Nullable
    public static Component getComponent(final long compId) {
        // The Realm closes when this method returns, so the result is whatever getComponent(realm,
        // id) produced while it was open.
        try (Realm realm = Realm.getDefaultInstance()) {
            return getComponent(realm, compId);
        }
    }

    public static Single<Component> getComponentAsync(final long compId) {
        // Runs on the subscribing thread and opens its own Realm there. A missing component makes
        // fromCallable signal NullPointerException instead of emitting null.
        return Single.fromCallable(() -> getComponent(compId));
    }

    public static Component getComponentFromRealm(final Realm realm, final long compId) {
        return RealmInteractorImpl.getRealmObjectById(realm, Component.class, compId);
    }

    public static Single<Component> getComponentFromRealmAsync(final Realm realm, final long compId) {
        // Uses the caller's Realm, which is confined to its thread, so subscribe on that thread.
        return Single.fromCallable(() -> getComponentFromRealm(realm, compId));
    }

    public static WebItem getWebItem(final long webItemId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return getWebItem(realm, webItemId);
        }
    }

    public static WebItem getWebItemFromRealm(final Realm realm, final long webItemId) {
        // Matches on the componentId field and returns the first match, or null.
        return realm.where(WebItem.class).equalTo("componentId", webItemId).findFirst();
    }

    public static boolean isSessionReminderEnabled(final Component component) {
        // A null component counts as having reminders enabled.
        return component != null ? component.isSessionReminderEnabled() : true;
    }

    public static <T extends ComponentChild> Pair<List<Track>, List<T>> prepareListWithHeaderByComponentOrder(Realm realm, List<T> items) {
        return prepareListWithHeaderByComponentOrder(realm, items, false);
    }

    public static Track prepareTrack(final Component component) {
        String title = component.getName();
        // Type id 11 always takes the locations_title string. A hidden component whose name equals
        // attachments_title is renamed to the attachments string.
        if (11 == component.getTypeId()) {
            title = ResourceHelper.getString(R.string.locations_title);
        } else if (ResourceHelper.getString(R.string.attachments_title).equals(title) && component.isHidden()) {
            title = ResourceHelper.getString(R.string.attachments);
        }
        // Both the track id and its componentId are the component's id.
        Track track = new Track(component.getId());
        track.setComponentId(component.getId());
        track.setName(title);
        return track;
    }

    public static <T extends ComponentChild> LinkedHashMap<Long, List<T>> separateItemListById(List<T> items) {
        // Sorts the caller's list in place. The LinkedHashMap keeps keys in first-seen order, so
        // groups follow component order: with B at order 1 and A at order 2, B's group comes
        // first.
        sortAccordingToComponent(items);
        LinkedHashMap<Long, List<T>> itemsMap = new LinkedHashMap<>();
        for (T item : items) {
            List<T> componentItems = itemsMap.get(item.getComponentId());
            if (componentItems == null) {
                componentItems = new ArrayList<>();
                itemsMap.put(item.getComponentId(), componentItems);
            }
            componentItems.add(item);
        }
        return itemsMap;
    }

    public static <T extends ComponentChild> void sortAccordingToComponent(List<T> items) {
        // Only when both components are loaded do they compare by order value; a loaded one goes
        // before one that is not, and two that are not compare by component id.
        Collections.sort(items, (first, second) -> {
            Component componentFirst = first.getComponent(),
                    componentSecond = second.getComponent();
            if (componentFirst != null && componentSecond != null) {
                return Integer.compare(componentFirst.getOrderValue(), componentSecond.getOrderValue());
            } else if (componentFirst != null) {
                // A loaded component goes before an unloaded one.
                return -1;
            } else if (componentSecond != null) {
                return 1;
            } else {
                return Long.compare(first.getComponentId(), second.getComponentId());
            }
        });
    }

    /**
     * Sorts components by the position of their type in the base order, then by order value;
     * among attachment types, hidden ones and ones titled as attachments go last.
     */
    public static List<Track> sortAndGetTrackListForGlobalSearch(final List<Component> components, final List<Integer> componentBaseOrder) {
        final String titleAttachments = ResourceHelper.getString(R.string.attachments_title);
        List<Track> tracks = new ArrayList<>();

        // Sorts the passed list in place. Among equal types 6 or 14, the hidden check wins over
        // the title check, and remaining ties fall to order value.
        Collections.sort(components, (c1, c2) -> {
            int typeOrder1 = c1.getTypeId();
            int typeOrder2 = c2.getTypeId();
            if (typeOrder1 == typeOrder2) {
                if (6 == typeOrder1 || 14 == typeOrder1) {
                    if (c1.isHidden() && !c2.isHidden()) return 1;
                    else if (!c1.isHidden() && c2.isHidden()) return -1;
                    else if (titleAttachments.equals(c1.getName()) && !titleAttachments.equals(c2.getName()))
                        return 1;
                    else if (!titleAttachments.equals(c1.getName()) && titleAttachments.equals(c2.getName()))
                        return -1;
                }
                return Integer.compare(c1.getOrderValue(), c2.getOrderValue());
            } else {
                // A type absent from the base order has index -1 and so sorts before every listed
                // type. With base order [3, 6], type 9 scores -1 against type 3's 0 and goes
                // first.
                return componentBaseOrder.indexOf(c1.getTypeId()) - componentBaseOrder.indexOf(c2.getTypeId());
            }
        });

        // Makes one track per component in sorted order, with prepareTrack's title changes
        // applied.
        for (Component component : components) {
            tracks.add(prepareTrack(component));
        }

        return tracks;
    }

    public static Single<Component> getComponentAsync(final Realm realm, final long compId) {
        // Same as the id-only version, but uses the caller's Realm instead of opening one.
        return Single.fromCallable(() -> getComponent(realm, compId));
    }

    public static boolean isSessionReminderEnabled(final long componentId) {
        // Goes through getComponent(long), which opens and closes the default Realm.
        return isSessionReminderEnabled(getComponent(componentId));
    }

    /**
     * @param hiddenAtEnd   enable if you want to move all hidden object to the end of the list
     * @param <T>           should be object which contain id of a component object
     * @return a {@link List} which represent a track and a {@link List} which represents values
     * separated by ids of the component and sorted in components order
     */
    public static <T extends ComponentChild> Pair<List<Track>, List<T>> prepareListWithHeaderByComponentOrder(
            final Realm realm, final List<T> items, boolean hiddenAtEnd) {

        List<T> outputItems = new ArrayList<>();
        List<Track> tracks = new ArrayList<>();

        // This also reorders the caller's items list in place.
        LinkedHashMap<Long, List<T>> itemsMap = separateItemListById(items);

        // Each comparison looks both keys up in the given Realm. Hidden components go last only
        // when hiddenAtEnd is set. Equal order values or an unloaded component fall back to
        // comparing ids, so two distinct keys never compare equal and the TreeMap never merges
        // groups.
        SortedMap<Long, List<T>> sortedMap = new TreeMap<>((first, second) -> {
            Component componentFirst = getComponent(realm, first);
            Component componentSecond = getComponent(realm, second);
            if (componentFirst != null && componentSecond != null) {
                if (hiddenAtEnd) {
                    if (componentFirst.isHidden() && !componentSecond.isHidden()) return 1;
                    else if (componentSecond.isHidden() && !componentFirst.isHidden()) return -1;
                }
                int compare = Integer.compare(componentFirst.getOrderValue(), componentSecond.getOrderValue());
                if (compare != 0) {
                    return compare;
                }
            }
            return Long.compare(first, second);
        });
        sortedMap.putAll(itemsMap);

        Set<Long> keySet = sortedMap.keySet();
        for (Long key : keySet) {
            // This lookup uses the default Realm. A key whose component is missing is skipped, and
            // its items are left out of the output.
            Component component = getComponent(key);
            if (component == null) {
                continue;
            }
            List<T> docs = itemsMap.get(key);
            if (ListUtils.isNotEmptyCollection(docs)) {
                Track track = prepareTrack(component);
                tracks.add(track);

                // A Header row with the track title is cast to T and placed before each group, so
                // the output list mixes Header rows with items.
                outputItems.add((T) new Header(track.getName()));
                // Adds a copy of the group's items rather than the map's list itself.
                outputItems.addAll(new ArrayList<>(docs));
            }
        }
        // The tracks line up with the Header rows: one track per header, in the same order.
        return new Pair<>(tracks, outputItems);
    }

    @Nullable
    public static Component getComponent(final Realm realm, final long compId) {
        // Returns whatever copyObjectProperties returns for the looked-up object, which may be
        // null when no component has this id.
        return RealmInteractorImpl.copyObjectProperties(realm, getComponentFromRealm(realm, compId));
    }

    public static WebItem getWebItem(final Realm realm, final long webItemId) {
        // Looks the WebItem up by componentId, then passes it through copyObjectProperties with
        // the same Realm.
        return RealmInteractorImpl.copyObjectProperties(realm, getWebItemFromRealm(realm, webItemId));
    }
}
