package com.zalviren.carbon.model.entity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A search the user made in an event, at searchDate (epoch milliseconds).
 */
public class SearchHistory extends RealmObject {

    @PrimaryKey
    private String id;
    private long eventId;
    private String query;
    private long searchDate;

    public SearchHistory() {
    }
}
