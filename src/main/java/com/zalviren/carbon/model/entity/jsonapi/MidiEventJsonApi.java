/*
 * Maps a `midi_events` resource: a name, a gathering type and event locations. It has the same
 * fields as EventJsonApi without badges. getEventLocationJsonApiList returns a new empty list when
 * the relationship is absent.
 */
package com.zalviren.carbon.model.entity.jsonapi;

import com.squareup.moshi.Json;

import java.util.ArrayList;
import java.util.List;

import moe.banana.jsonapi2.HasMany;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "midi_events")
public class MidiEventJsonApi extends Resource {

    @Json(name = "name")
    private String name;

    @Json(name = "gathering_type")
    private String gatheringType;

    @Json(name = "event_locations")
    private HasMany<EventLocationJsonApi> eventLocations;

    public String getName() {
        return name;
    }

    public String getGatheringType() {
        return gatheringType;
    }

    public List<EventLocationJsonApi> getEventLocationJsonApiList() {
        return eventLocations != null ? eventLocations.get() : new ArrayList<>();
    }
}
