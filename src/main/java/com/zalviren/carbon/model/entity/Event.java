package com.zalviren.carbon.model.entity;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.List;

/**
 * An event or a community (gatheringType "event" | "community"). isInside marks the event the user
 * is in now; isSuccessfullyLoaded that all its components were fetched.
 */
public class Event extends RealmObject {

    @PrimaryKey
    private long id;
    private String name;
    private String gatheringType;
    private boolean isInside;
    private boolean isSuccessfullyLoaded;
    private RealmList<EventLocation> eventLocations = new RealmList<>();
    private Description description;
    private RealmList<Badge> badges = new RealmList<>();

    public Event() {
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getGatheringType() {
        return gatheringType;
    }

    public boolean isInside() {
        return isInside;
    }

    public void setInside(boolean inside) {
        isInside = inside;
    }

    public boolean isSuccessfullyLoaded() {
        return isSuccessfullyLoaded;
    }

    public void setSuccessfullyLoaded(boolean successfullyLoaded) {
        isSuccessfullyLoaded = successfullyLoaded;
    }

    /**
     * The first location of the event, null when it has none.
     */
    public EventLocation getEventLocation() {
        return eventLocations == null || eventLocations.isEmpty() ? null : eventLocations.get(0);
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public List<Badge> getBadges() {
        return badges;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Event && ((Event) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
