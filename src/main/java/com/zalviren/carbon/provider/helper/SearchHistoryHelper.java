/*
 * Reads an event's saved searches from Realm, newest first by searchDate.
 */
package com.zalviren.carbon.provider.helper;

import com.zalviren.carbon.model.entity.SearchHistory;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.List;

public class SearchHistoryHelper {
    /**
     * The copy is made inside the try block, before the Realm closes and the live results stop
     * being usable.
     */
    public static List<SearchHistory> getSearchHistoryList(long eventId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return getSearchHistoryList(realm, eventId);
        }
    }

    /**
     * Returns live results tied to the given Realm; callers needing them after it closes use
     * getSearchHistoryList.
     */
    public static RealmResults<SearchHistory> getSearchHistoryListFromRealm(Realm realm, long eventId) {
        return realm.where(SearchHistory.class)
                .equalTo("eventId", eventId)
                .sort("searchDate", Sort.DESCENDING)
                .findAll();
    }

    public static List<SearchHistory> getSearchHistoryList(Realm realm, long eventId) {
        return RealmInteractorImpl.copyArrayListProperties(realm,
                getSearchHistoryListFromRealm(realm, eventId));
    }
}
