/*
 * Resolves video room ids to rooms by fetching the room list of each of an event's components, and
 * groups rooms under their components. getLinkedVideoRoomList reads the component ids from Realm
 * when it is called, then fetches the lists one component after another once the Single is
 * subscribed. separateVideoRoomListByComponent needs neither Realm nor the network.
 */
package com.zalviren.carbon.provider.helper;

import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.model.entity.VideoRoom;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.drarerex.frame.provider.helper.Logger;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public final class LinkedVideoRoomListHelper {

    private LinkedVideoRoomListHelper() {
    }

    /**
     * The rooms with the given ids, in their order, looked up among the rooms of the event's
     * components; a component that has no rooms, or fails, adds none.
     */
    public static Single<ArrayList<VideoRoom>> getLinkedVideoRoomList(EventInteractor eventInteractor, long eventId, List<Long> videoRoomIdList) {
        final List<Long> componentIds = new ArrayList<>();
        try (Realm realm = Realm.getDefaultInstance()) {
            // Read immediately, so components stored after this call are not fetched.
            for (Component component : realm.where(Component.class).equalTo("eventId", eventId).findAll()) {
                componentIds.add(component.getId());
            }
        }
        return Observable.fromIterable(componentIds)
                .concatMapSingle(componentId -> eventInteractor.getVideoRoomList(eventId, componentId)
                        .map(response -> (List<VideoRoom>) response.getVideoRooms())
                        .onErrorReturnItem(new ArrayList<>()))
                .collectInto(new HashMap<Long, VideoRoom>(), (rooms, list) -> {
                    // Rooms are keyed by id; a room that appears in two lists keeps the later
                    // component's copy.
                    for (VideoRoom videoRoom : list) rooms.put(videoRoom.getId(), videoRoom);
                })
                .map(rooms -> {
                    ArrayList<VideoRoom> linked = new ArrayList<>();
                    for (Long id : videoRoomIdList) {
                        // Output follows the order of videoRoomIdList; unknown ids are skipped,
                        // and a repeated id repeats its room.
                        if (rooms.containsKey(id)) linked.add(rooms.get(id));
                    }
                    return linked;
                })
                .onErrorReturn(throwable -> {
                    // Any other failure is logged and ends in an empty list rather than an error.
                    Logger.e("LinkedVideoRoomListHelper", "getLinkedVideoRoomList: ", throwable);
                    return new ArrayList<>();
                });
    }

    /**
     * The rooms grouped by component, the components in their order on the event page.
     */
    public static LinkedHashMap<Long, List<VideoRoom>> separateVideoRoomListByComponent(HashMap<Long, Component> componentHashMap,
                                                                                       ArrayList<VideoRoom> videoRoomList) {
        List<Component> components = new ArrayList<>(componentHashMap.values());
        // Ascending order value sets the key order of the returned map.
        Collections.sort(components, (lhs, rhs) -> Integer.compare(lhs.getOrderValue(), rhs.getOrderValue()));
        LinkedHashMap<Long, List<VideoRoom>> componentIdMap = new LinkedHashMap<>();
        for (Component component : components) {
            // Every component gets an entry, so a component without rooms keeps an empty list.
            componentIdMap.put(component.getId(), new ArrayList<>());
        }
        for (VideoRoom videoRoom : videoRoomList) {
            List<VideoRoom> rooms = componentIdMap.get(videoRoom.getComponentId());
            // Rooms whose component is missing from the map are dropped.
            if (rooms != null) {
                rooms.add(videoRoom);
            }
        }
        return componentIdMap;
    }
}
