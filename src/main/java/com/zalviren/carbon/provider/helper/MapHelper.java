/*
 * Resolves which map screen to open for a region and reports the outcome through
 * MapHelperCallback. It walks the region's maps in list order and takes the first one whose
 * component exists and is not hidden, provided the event and its location can be loaded from
 * Realm. Only that first match is passed to openMapDetail, with the event's timezone. If there is
 * no region or no map qualifies, onError is called instead, so each call ends in exactly one
 * callback.
 */
package com.zalviren.carbon.provider.helper;

import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.model.entity.Event;
import com.zalviren.carbon.model.entity.EventLocation;
import com.zalviren.carbon.model.entity.Map;
import com.zalviren.carbon.model.entity.Region;

import io.realm.Realm;

import java.util.List;

public class MapHelper {

    /**
     * Opens the default Realm only for this lookup and closes it before returning, after the
     * callback has run.
     */
    public static void fetchMapDetail(long eventId, Region region, MapHelperCallback mapHelperCallback) {
        try (Realm realm = Realm.getDefaultInstance()) {
            fetchMapDetail(realm, eventId, region, mapHelperCallback);
        }
    }

    public static void fetchMapDetail(Realm realm, long eventId, Region region, MapHelperCallback mapHelperCallback) {
        if (region != null) {
            List<Map> mapList = region.getMapList();
            for (int i = 0, size = mapList.size(); i < size; i++) {
                Map map = mapList.get(i);

                if (map != null) {
                    Component mapComponent = map.getComponent(realm);
                    if (mapComponent != null && !mapComponent.isHidden()) {
                        Event event = EventHelper.getEvent(realm, eventId);
                        if (event != null) {
                            EventLocation eventLocation = event.getEventLocation();

                            if (eventLocation != null) {
                                mapHelperCallback.openMapDetail(mapComponent.getId(), region, map, eventId, eventLocation.getTimezone());
                                // Returning here stops the search at the first match and keeps
                                // onError below from being called as well.
                                return;
                            }
                        }
                    }
                }
            }
        }
        
        mapHelperCallback.onError();
    }

    /**
     * Receives the result of fetchMapDetail, which calls exactly one of these methods per lookup.
     */
    public interface MapHelperCallback {
        void openMapDetail(long componentId, Region region, Map map, long eventId, String eventTimezone);

        void onError();
    }

}
