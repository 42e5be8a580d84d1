package com.zalviren.carbon.model.realm;

import com.zalviren.carbon.model.entity.Event;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.List;

/**
 * The events the user joined, as one stored row that each save replaces.
 */
public class RealmMyEvents extends RealmObject {

    @PrimaryKey
    private long id;
    private RealmList<Event> events;

    public RealmMyEvents() {
    }

    public RealmMyEvents(RealmList<Event> events) {
        this.events = events;
    }

    public List<Event> getEvents() {
        return events;
    }
}
