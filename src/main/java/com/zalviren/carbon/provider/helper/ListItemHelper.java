/*
 * Static helpers for lists of Item and list-row types: pruning section header rows that have
 * nothing under them, reading Item copies and their ItemExchange data from Realm, resolving linked
 * items through EventHelper.prepareItemList, deciding what a tap on an item does, and grouping
 * items by component. Methods that take a Realm use the caller's instance and leave closing to the
 * caller. Their overloads without a Realm open the default instance in try-with-resources, so it
 * is closed before the result is returned. Several methods change the list they are given in place
 * rather than returning a new one.
 */
package com.zalviren.carbon.provider.helper;

import android.content.Context;

import androidx.annotation.Nullable;

import com.zalviren.carbon.model.base.GlobalSearchItem;
import com.zalviren.carbon.model.base.ListItem;
import com.zalviren.carbon.model.entity.Item;
import com.zalviren.carbon.model.entity.ItemExchange;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.manager.OpenUriProvider;
import com.drarerex.frame.provider.utils.ListUtils;
import com.drarerex.frame.provider.utils.TextUtilsFrame;
import com.drarerex.frame.provider.widget.OnAsyncGetter;
import com.drarerex.frame.provider.widget.OnAsyncSetter;
import com.drarerex.frame.provider.widget.WorkerDisposableCompletableObserver;
import com.drarerex.frame.view.base.BaseView;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class ListItemHelper {

    public static final int ORDER_DELAY = 1;
    
    private static final String TAG = "ListItemHelper";
    
    /**
     * Type 1 rows are held back and written out only just before the next type 2 row. A held row
     * is replaced by a later type 1 row, and one still held at the end is dropped. Rows of other
     * types pass straight through. For example [1a, 1b, 2] becomes [1b, 2], and [1, 3, 2] becomes
     * [3, 1, 2]. A null or empty list is left as it is.
     */
    public static <Type extends ListItem> void checkFilteredList(ArrayList<Type> actualList) {
        List<Type> filteredList = new ArrayList<>();
        if (ListUtils.isNotEmptyCollection(actualList)) {
            int size = actualList.size();

            Type pendingItemType = null;

            for (int i = 0; i < size; i++) {
                Type actualItem = actualList.get(i);

                // Add pending item type in before every item of type value, except argument list starts with item type of header.
                if (pendingItemType != null
                        && actualItem.getListItemType() == 2) {
                    filteredList.add(pendingItemType);
                    pendingItemType = null;
                }

                // Type 1 rows never go straight into the output; they can only be written out
                // through the pending slot above.
                if (actualItem.getListItemType() == 1) {
                    pendingItemType = actualItem;
                } else {
                    filteredList.add(actualItem);
                }
            }

            // Clearing and refilling the caller's list, instead of returning filteredList, updates
            // every holder of that list reference.
            actualList.clear();
            actualList.addAll(filteredList);
        }
    }

    /**
     * Same pruning as checkFilteredList, but a search type of -1 marks a header and any other type
     * writes out the held header; for example [H1, H2, A, H3] becomes [H2, A].
     */
    public static <Type extends GlobalSearchItem> void checkFilteredSearchList(ArrayList<Type> actualList) {
        List<Type> filteredList = new ArrayList<>();
        if (ListUtils.isNotEmptyCollection(actualList)) {
            int size = actualList.size();

            Type pendingItemType = null;

            for (int i = 0; i < size; i++) {
                Type actualItem = actualList.get(i);

                // Add pending header before the next non-header item; a header with no following item is dropped.
                if (pendingItemType != null
                        && actualItem.getSearchItemType() != -1) {
                    filteredList.add(pendingItemType);
                    pendingItemType = null;
                }

                if (actualItem.getSearchItemType() == -1) {
                    pendingItemType = actualItem;
                } else {
                    filteredList.add(actualItem);
                }
            }

            actualList.clear();
            actualList.addAll(filteredList);
        }
    }

    /**
     * Uses a default duration of 750 milliseconds.
     */
    public static Disposable executeUpdate(final BaseView baseView, final OnAsyncSetter onAsyncSetter) {
        return executeUpdate(baseView, onAsyncSetter, 750L);
    }

    /**
     * subscribeWith subscribes at once, so onAsyncSetter.onVoid() runs during this call unless the
     * observer's scheduling says otherwise. An exception thrown by onVoid is passed to the
     * observer as an error by Completable.create. The returned Disposable lets the caller cancel
     * the work.
     */
    public static Disposable executeUpdate(final BaseView baseView, final OnAsyncSetter onAsyncSetter, long duration) {
        return Completable.create(new CompletableOnSubscribe() {

            @Override
            public void subscribe(CompletableEmitter e) throws Exception {
                onAsyncSetter.onVoid();
                e.onComplete();
            }

        })
                .subscribeWith(new WorkerDisposableCompletableObserver(baseView, true));
    }

    @Nullable
    public static Item getItem(long id) {
        Item result = null;

        // The Realm is closed when the block ends, so what is returned is the result of
        // copyObjectProperties, not the managed object found by the lookup.
        try (Realm realm = Realm.getDefaultInstance()) {
            result = getItem(realm, id);
        }

        return result;
    }

    /**
     * Returns the Realm-managed object with this id, or null if there is none; it is only usable
     * while the Realm is open.
     */
    @Nullable
    public static Item getItemFromRealm(Realm realm, long id) {
        return RealmInteractorImpl.getRealmObjectById(realm, Item.class, id);
    }

    @Nullable
    public static Item getItem(Realm realm, long id) {
        Item originalItem = getItemFromRealm(realm, id);
        Item detachedItem = RealmInteractorImpl.copyObjectProperties(realm, originalItem);
        return detachedItem;
    }

    public static Item updateItemFromRealm(@Nullable Item item) {
        Item updatedItem = null;

        try (Realm realm = Realm.getDefaultInstance()) {
            updatedItem = updateItemFromRealm(realm, item);
        }

        return updatedItem;
    }

    /**
     * Finds the first ItemExchange whose itemId matches the item's id, copies it and attaches it
     * to the same Item instance. If there is no match, the item's current exchange is kept. A null
     * item is returned as null.
     */
    public static Item updateItemFromRealm(Realm realm, @Nullable Item item) {
        if (item != null) {
            ItemExchange itemExchange = RealmInteractorImpl.copyObjectProperties(realm,
                    realm.where(ItemExchange.class)
                            .equalTo("itemId", item.getId())
                            .findFirst());

            if (itemExchange != null) {
                item.setItemExchange(itemExchange);
            }
        }

        return item;
    }

    /**
     * Each item in the list is updated in place and the same list is returned; a null list comes
     * back as null.
     */
    public static List<Item> updateItemListFromRealm(List<Item> items) {
        List<Item> updatedItems = null;

        try (Realm realm = Realm.getDefaultInstance()) {
            updatedItems = updateItemListFromRealm(realm, items);
        }

        return updatedItems;
    }

    public static List<Item> updateItemListFromRealm(Realm realm, List<Item> items) {
        if (ListUtils.isNotEmptyCollection(items)) {
            for (Item item : items) {
                updateItemFromRealm(realm, item);
            }
        }

        return items;
    }
    
    /**
     * Gives EventHelper.prepareItemList three callbacks: one looks up a single item in Realm, one
     * fetches a set of ids from the network for this event, and one reads an item's id. Any error,
     * from getting the Realm or from preparing the list, is logged and replaced by an empty list,
     * so subscribers never receive an error from this Single.
     */
    public static Single<ArrayList<Item>> getLinkedItemList(EventInteractor eventInteractor, long eventId, List<Long> itemIdList) {
        return RealmInteractorImpl.getRealmInstance()
            .flatMap(realm -> EventHelper.prepareItemList(
                itemIdList,
                new OnAsyncGetter<Item, Long>() {

                    @Override
                    public Item onGet(Long itemId) {
                        Item item = getItem(realm, itemId);
                        // An item that exists in Realm but whose component cannot be found there
                        // is reported as not found (null), the same as a missing item.
                        if (item != null && item.getComponent(realm) != null) {
                            return item;
                        }
                        
                        return null;
                    }
                },
                new OnAsyncGetter<Single<List<Item>>, Set<Long>>() {

                    @Override
                    public Single<List<Item>> onGet(Set<Long> itemIdSet) {
                        return eventInteractor.fetchItemList(eventId, itemIdSet);
                    }
                },
                new OnAsyncGetter<Long, Item>() {

                    @Override
                    public Long onGet(Item item) {
                        return item.getId();
                    }
                }))
            .onErrorResumeNext(throwable -> {
                Logger.e(TAG, "getItemList: ", throwable);
                return Single.just(new ArrayList<>());
            });
    }

    /**
     * getLinkedItemList turns every failure into an empty list, so the empty case is changed back
     * into a NullPointerException error here; otherwise the first item is emitted.
     */
    public static Single<Item> getLinkedItem(EventInteractor eventInteractor, long activeEventId, long linkedItemId) {
        return getLinkedItemList(eventInteractor, activeEventId, Collections.singletonList(linkedItemId))
            .flatMap(itemList -> {
                if (ListUtils.isNotEmptyCollection(itemList)) {
                    return Single.just(itemList.get(0));
                } else {
                    return Single.error(new NullPointerException("Couldn't fetch item with eventId: " + activeEventId + " id: " + linkedItemId));
                }
            });
    }
    
    /**
     * A "details" outcome is always clickable. A "link" outcome is clickable only when the URL is
     * non-empty, so "link" with url "" gives false. A null item or any other outcome gives false.
     */
    public static boolean isItemClickable(Item item) {
        boolean isClickable = false;

        if (item != null) {
            String url = item.getUrl();
            String outcome = item.getOutcome();

            if ((TextUtilsFrame.isNotEmpty(url) && "link".equals(outcome))
                    || "details".equals(outcome)) {
                isClickable = true;
            }
        }

        return isClickable;
    }

    /**
     * Only the details callback is wired; a "link" item still opens its URL but notifies no one.
     */
    public static synchronized void openItem(
            Context context,
            OpenUriProvider openUriProvider,
            Item item,
            OnAsyncSetter<Item> onAsyncSetter) {
        openItem(context, openUriProvider, item, onAsyncSetter, null);
    }
    
    /**
     * The item must not be null, since its outcome is read first. For "link" the link callback is
     * told before OpenUrlItemHelper opens the URL. For "details" only the details callback runs.
     * Any other outcome does nothing. Being static synchronized, calls lock on the class.
     */
    public static synchronized void openItem(
            Context context,
            OpenUriProvider openUriProvider,
            Item item,
            OnAsyncSetter<Item> onAsyncSetterDetails,
            OnAsyncSetter<Item> onAsyncSetterLink) {
        String outcome = item.getOutcome();
        
        if ("link".equals(outcome)) {
            if (onAsyncSetterLink != null) {
                onAsyncSetterLink.onObjectResult(item);
            }
            
            OpenUrlItemHelper.openUrlItem(context, openUriProvider, item);
            
        } else if ("details".equals(outcome)) {
            if (onAsyncSetterDetails != null) {
                onAsyncSetterDetails.onObjectResult(item);
            }
        }
    }

    /**
     * Counts every row whose type is not 1; for types [1, 2, 2, 1, 3] the result is 3. A null or
     * empty list gives 0.
     */
    public static <T extends ListItem> int getItemCountAsItemType(List<T> listItemList) {
        int itemCount = 0;
        
        if (ListUtils.isNotEmptyCollection(listItemList)) {
            int size = listItemList.size();

            for (int i = 0; i < size; i++) {
                T listItem = listItemList.get(i);
                if (listItem.getListItemType() != 1) {
                    itemCount ++;
                }
            }
        }
        
        return itemCount;
    }

    /**
     * Sorts in place by ascending order value. Collections.sort is stable, so items with equal
     * values keep their relative order; a null list throws NullPointerException.
     */
    public static void orderItemList(List<Item> items) {
        Collections.sort(items, new Comparator<Item>() {

            @Override
            public int compare(Item lhs, Item rhs) {
                return Integer.compare(lhs.getOrderValue(), rhs.getOrderValue());
            }
        });
    }

    /**
     * Returns null when the item or its ItemExchange is null, and otherwise whatever note the
     * exchange holds.
     */
    @Nullable
    public static synchronized String getItemNote(Item item) {
        String note = null;
        
        if (item != null) {
            ItemExchange itemExchange = item.getItemExchange();
            note = (itemExchange != null)
                    ? itemExchange.getNote()
                    : note;
        }
        
        return note;
    }

    /**
     * For a null or empty id list, no Realm is opened and a new empty ArrayList is returned.
     */
    public static synchronized List<Item> getItems(List<Long> itemIdList) {
        List<Item> items = new ArrayList<>();
        
        if (ListUtils.isNotEmptyCollection(itemIdList)) {
            try (Realm realm = Realm.getDefaultInstance()) {
                items = RealmInteractorImpl.getAndCopyListFromRealmByIds(realm, Item.class, itemIdList);
            }
        }
        
        return items;
    }

    /**
     * Sorts the item's nested collections one after another. Any exception, including one from a
     * null item, is logged and swallowed, so the collections after the failing step stay unsorted.
     */
    public static synchronized void prepareItemWithInternalSort(Item item) {
        try {
            SessionHelper.preparePropertyGroupsWithInternalSort(item.getPropertyGroups());
            
            SessionHelper.prepareTracksWithInternalSort(item.getTracks());
            
            SessionHelper.prepareRegionsWithInternalSort(item.getRegions());
            
            SessionHelper.prepareIdsWithInternalSort(item.getItemIds());
            SessionHelper.prepareIdsWithInternalSort(item.getSessionIds());
            
        } catch (Exception exception) {
            Logger.e(TAG, "prepareItemWithInternalSort: ", exception);
        }
    }

    /**
     * The input list is sorted in place first, and the LinkedHashMap keeps component ids in the
     * order they are first seen, so groups follow that sorted order. Within a group, items keep
     * their sorted order. For components in sorted order [A, A, B] the map is {A: [A, A], B: [B]}.
     */
    public static LinkedHashMap<Long, List<Item>> separateItemListById(List<Item> itemList) {
        LinkedHashMap<Long, List<Item>> componentIdMap = new LinkedHashMap<>();

        // sort item list by component order
        ComponentHelper.sortAccordingToComponent(itemList);
        
        for (Item item : itemList) {
            long componentId = item.getComponentId();

            List<Item> componentItemList = componentIdMap.get(componentId);

            if (componentItemList == null) {
                componentItemList = new ArrayList<>();
                componentIdMap.put(componentId, componentItemList);
            }
            
            componentItemList.add(item);
        }

        return componentIdMap;
    }
    
}
