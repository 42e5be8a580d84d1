package com.zalviren.carbon.model.entity;

import com.drarerex.frame.provider.utils.TextUtilsFrame;
import com.zalviren.carbon.model.entity.jsonapi.MiniAttendeeJsonApi;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The little that is known of an attendee met outside the attendee list, e.g. who liked a post
 * (parentType "post") or who is in an event chat (parentType "event"). Its id joins parent type,
 * component id (empty when not set), parent id and attendee id with "_", as
 * AttendeeHelper.prepareIdForMiniAttendee does.
 */
public class MiniAttendee extends RealmObject {

    @PrimaryKey
    private String id;
    private String parentType;
    private long componentId;
    private long parentId;
    private long attendeeId;
    private long userId;

    public MiniAttendee() {
    }

    static MiniAttendee fromJsonApi(MiniAttendeeJsonApi jsonApi) {
        return new MiniAttendee(jsonApi.getParentType(), jsonApi.getComponentId(), jsonApi.getParentId(),
                JsonApiIds.idOf(jsonApi), jsonApi.getUserId());
    }

    public MiniAttendee(String parentType, long componentId, long parentId, long attendeeId, long userId) {
        this.id = TextUtilsFrame.join("_", parentType, componentId > 0L ? String.valueOf(componentId) : "",
                String.valueOf(parentId), String.valueOf(attendeeId));
        this.parentType = parentType;
        this.componentId = componentId;
        this.parentId = parentId;
        this.attendeeId = attendeeId;
        this.userId = userId;
    }

    public long getAttendeeId() {
        return attendeeId;
    }

    public long getComponentId() {
        return componentId;
    }

    /**
     * The stored user, or an unknown-user placeholder carrying userId.
     */
    public User getUser() {
        try (Realm realm = Realm.getDefaultInstance()) {
            return getUser(realm);
        }
    }

    public User getUser(Realm realm) {
        User user = RealmLookup.copyById(realm, User.class, userId);
        return user != null ? user : User.getUnknownUser(userId);
    }
}
