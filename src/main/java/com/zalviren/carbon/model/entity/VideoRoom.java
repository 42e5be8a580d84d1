package com.zalviren.carbon.model.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A video room of a component; description may hold HTML. Its moderators may manage the room.
 */
public class VideoRoom implements Serializable {

    private long id;
    private String name;
    @SerializedName("component_id")
    private long componentId;
    private String description;
    private List<Moderator> moderators;

    public VideoRoom() {
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getComponentId() {
        return componentId;
    }

    public String getDescription() {
        return description;
    }

    public List<Moderator> getModerators() {
        return moderators;
    }

    /**
     * A moderator of the room: the participant id and the id of the user behind it.
     */
    public static class Moderator implements Serializable {

        private long id;
        @SerializedName("user_id")
        private long userId;

        public long getId() {
            return id;
        }

        public long getUserId() {
            return userId;
        }
    }
}
