/*
 * A Realm record of an event with its locations, overview text and badges. It is built from three
 * JSON:API shapes of different detail: the full form sets name, type, locations and badges; the
 * list form leaves out badges; the mini form keeps only the id and name. The parsers never set
 * isInside, isSuccessfullyLoaded or description, which are written later through setters. Equality
 * is by id.
 */
package com.zalviren.carbon.model.entity;

import com.zalviren.carbon.model.entity.jsonapi.EventJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.MidiEventJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.MiniEventJsonApi;

import com.google.gson.annotations.SerializedName;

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
    @SerializedName("gathering_type")
    private String gatheringType;
    private boolean isInside;
    private boolean isSuccessfullyLoaded;
    @SerializedName("event_locations")
    private RealmList<EventLocation> eventLocations = new RealmList<>();
    private Description description;
    private RealmList<Badge> badges = new RealmList<>();

    public Event() {
    }

    public static Event fromJsonApi(EventJsonApi jsonApi) {
        // Null input yields null; the mini-form parser below has no such check.
        if (jsonApi == null) return null;
        Event event = new Event();
        event.id = JsonApiIds.idOf(jsonApi);
        event.name = jsonApi.getName();
        event.gatheringType = jsonApi.getGatheringType();
        // Locations and badges are appended to the lists created when the object is constructed.
        event.eventLocations.addAll(JsonApiIds.convert(jsonApi.getEventLocationJsonApiList(), EventLocation::fromJsonApi));
        event.badges.addAll(JsonApiIds.convert(jsonApi.getBadgeJsonApiList(), Badge::fromJsonApi));
        return event;
    }

    /**
     * An event known only by its name, e.g. one the user shares with a connection.
     */
    static Event fromJsonApi(MiniEventJsonApi jsonApi) {
        // Locations stay empty, so getEventLocation returns null for an event built this way.
        Event event = new Event();
        event.id = JsonApiIds.idOf(jsonApi);
        event.name = jsonApi.getName();
        return event;
    }

    /**
     * The events of an event list, which come without badges.
     */
    public static List<Event> fromJsonApi(List<MidiEventJsonApi> jsonApis) {
        // The same mapping as the full parser but without badges, so the badge list stays empty.
        return JsonApiIds.convert(jsonApis, jsonApi -> {
            Event event = new Event();
            event.id = JsonApiIds.idOf(jsonApi);
            event.name = jsonApi.getName();
            event.gatheringType = jsonApi.getGatheringType();
            event.eventLocations.addAll(JsonApiIds.convert(jsonApi.getEventLocationJsonApiList(), EventLocation::fromJsonApi));
            return event;
        });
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
        // Compares only the id, so a mini copy equals the fully parsed event with the same id;
        // hashCode hashes the same id.
        return o instanceof Event && ((Event) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
