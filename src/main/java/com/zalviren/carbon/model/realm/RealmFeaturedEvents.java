/*
 * Stores the featured Event list in Realm under one fixed primary key.
 */
package com.zalviren.carbon.model.realm;

import com.zalviren.carbon.model.entity.Event;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.List;

/**
 * The featured events, as one stored row that each save replaces.
 */
public class RealmFeaturedEvents extends RealmObject {

    /**
     * Neither constructor sets id, so it stays 0 and every instance targets the same row.
     */
    @PrimaryKey
    private long id;
    private RealmList<Event> events;

    public RealmFeaturedEvents() {
    }

    public RealmFeaturedEvents(RealmList<Event> events) {
        this.events = events;
    }

    public List<Event> getEvents() {
        return events;
    }
}
