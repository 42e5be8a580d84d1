package com.zalviren.carbon.provider.helper;

import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.model.entity.VideoRoom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public final class LinkedVideoRoomListHelper {

    private LinkedVideoRoomListHelper() {
    }

    /**
     * The rooms grouped by component, the components in their order on the event page.
     */
    public static LinkedHashMap<Long, List<VideoRoom>> separateVideoRoomListByComponent(HashMap<Long, Component> componentHashMap,
                                                                                       ArrayList<VideoRoom> videoRoomList) {
        List<Component> components = new ArrayList<>(componentHashMap.values());
        Collections.sort(components, (lhs, rhs) -> Integer.compare(lhs.getOrderValue(), rhs.getOrderValue()));
        LinkedHashMap<Long, List<VideoRoom>> componentIdMap = new LinkedHashMap<>();
        for (Component component : components) {
            componentIdMap.put(component.getId(), new ArrayList<>());
        }
        for (VideoRoom videoRoom : videoRoomList) {
            List<VideoRoom> rooms = componentIdMap.get(videoRoom.getComponentId());
            if (rooms != null) {
                rooms.add(videoRoom);
            }
        }
        return componentIdMap;
    }
}
