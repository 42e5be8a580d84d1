/*
 * A Realm record of the current user's link to one other user. It is built from one of three
 * sources: the full connection payload, the v2 list item, or a pair of users. Every builder keys
 * the record by the other user's id, so at most one connection per user is stored. The record also
 * serves as an attendee-list row whose selection and row type live only in memory. The friend,
 * pending and direction checks read status, sourceId and targetId.
 */
package com.zalviren.carbon.model.entity;

import com.zalviren.carbon.model.entity.jsonapi.ConnectionJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.MiniEventJsonApi;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

/**
 * The link between the current user and another user. Its id is the other user's id; sourceId is
 * the user who asked, targetId the user who was asked. status is STATUS_ACCEPTED for friends and
 * STATUS_PENDING for an open request.
 */
public class Connection extends RealmObject implements AttendeeItem {

    /**
     * These are the status values that isFriend and isPending compare against; any other string,
     * or null, makes both false.
     */
    public static final String STATUS_ACCEPTED = "accepted";
    public static final String STATUS_PENDING = "pending";

    @PrimaryKey
    private long id;
    private User user;
    private String status;
    private long sourceId;
    private long targetId;
    private long connectedAt;
    private boolean isBookmarked;
    private RealmList<Exchange> exchanges = new RealmList<>();
    private RealmList<Event> eventsTogether = new RealmList<>();
    private RealmList<Meeting> meetings = new RealmList<>();
    /**
     * Realm ignores these fields, so they are not stored and fall back to their defaults whenever
     * the object is rebuilt; a connection row defaults to list item type 2.
     */
    @Ignore
    private int listItemType = 2;
    @Ignore
    private boolean isSelected;
    @Ignore
    private boolean isSelectionActive;

    public Connection() {
    }

    /**
     * Null without a connection or without its user, since the connection id is the user's id.
     */
    public static Connection fromConnectionJsonApi(ConnectionJsonApi jsonApi) {
        if (jsonApi == null) return null;
        User user = User.fromJsonApi(jsonApi.getUserJsonApi());
        if (user == null) return null;
        Connection connection = new Connection();
        // The connection is keyed by the other user's id, which is why a missing user yields null
        // above.
        connection.id = user.getId();
        connection.user = user;
        connection.status = jsonApi.getStatus();
        connection.sourceId = jsonApi.getSourceId();
        connection.targetId = jsonApi.getTargetId();
        connection.connectedAt = jsonApi.getConnectedAt();
        connection.isBookmarked = jsonApi.isBookmarked();
        // the user's note on the connection, kept as its exchange (one per connection)
        if (jsonApi.getNote() != null) connection.exchanges.add(new Exchange(connection.id, jsonApi.getNote()));
        // Events the two users share; the mini form carries only an id and a name.
        connection.eventsTogether.addAll(JsonApiIds.convert(jsonApi.getMiniEventJsonApiList(), (MiniEventJsonApi event) -> Event.fromJsonApi(event)));
        return connection;
    }

    /**
     * Returns null without the v2 item or its user. The note, shared events, bookmark flag and
     * meetings stay empty or false.
     */
    public static Connection fromConnectionV2(ConnectionV2 connectionV2) {
        if (connectionV2 == null || connectionV2.user == null) return null;
        Connection connection = new Connection();
        connection.id = connectionV2.user.getId();
        connection.user = connectionV2.user;
        connection.status = connectionV2.status;
        connection.sourceId = connectionV2.sourceId;
        connection.targetId = connectionV2.targetId;
        connection.connectedAt = connectionV2.connectedAt;
        return connection;
    }

    /**
     * The connection of mainUser with user, accepted when isExisted; null when either user is
     * missing or both are the same.
     */
    public static Connection fromUser(User user, User mainUser, boolean isExisted) {
        // The id check stops a user from being connected to themselves.
        if (user == null || mainUser == null || user.getId() == mainUser.getId()) return null;
        Connection connection = new Connection();
        connection.id = user.getId();
        connection.user = user;
        // The main user is recorded as the asker and the other user as the target, so
        // isSourceMyself is true for the result.
        connection.sourceId = mainUser.getId();
        connection.targetId = user.getId();
        connection.status = isExisted ? STATUS_ACCEPTED : STATUS_PENDING;
        return connection;
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public void setUser(User user) {
        this.user = user;
    }

    public long getConnectedAt() {
        return connectedAt;
    }

    public boolean isBookmarked() {
        return isBookmarked;
    }

    public List<Exchange> getExchanges() {
        return exchanges;
    }

    public List<Event> getEventsTogether() {
        return eventsTogether;
    }

    public void setEventsTogether(List<Event> eventsTogether) {
        // Replaces the list with a new one instead of clearing the old one; a null argument leaves
        // it empty.
        this.eventsTogether = new RealmList<>();
        if (eventsTogether != null) this.eventsTogether.addAll(eventsTogether);
    }

    public void setMeetings(ArrayList<Meeting> meetings) {
        this.meetings = new RealmList<>();
        if (meetings != null) this.meetings.addAll(meetings);
    }

    public void addMeeting(Meeting meeting) {
        // A null list is recreated before the meeting is added.
        if (meetings == null) meetings = new RealmList<>();
        meetings.add(meeting);
    }

    @Override
    public boolean isFriend() {
        return STATUS_ACCEPTED.equals(status);
    }

    @Override
    public boolean isPending() {
        return STATUS_PENDING.equals(status);
    }

    /**
     * True when the current user sent the request, that is when the other user is its target.
     */
    @Override
    public boolean isSourceMyself() {
        // Example: when the other user's id is 42, source 7 with target 42 gives true, source 42
        // with target 7 gives false, and source 42 with target 42 also gives false.
        return targetId == id && sourceId != id;
    }

    @Override
    public List<Badge> getBadges() {
        // Connections carry no badges; each call returns a new empty list, so anything added to it
        // is not kept.
        return new ArrayList<>();
    }

    @Override
    public int getListItemType() {
        return listItemType;
    }

    @Override
    public void setListItemType(int listItemType) {
        this.listItemType = listItemType;
    }

    @Override
    public boolean isSelected() {
        return isSelected;
    }

    @Override
    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    @Override
    public boolean isSelectionActive() {
        return isSelectionActive;
    }

    @Override
    public void setSelectionActive(boolean selectionActive) {
        isSelectionActive = selectionActive;
    }
}
