/*
 * Realm-stored attendee that links a User, an optional Connection and badges to an attendees
 * component, converted from its JSON:API form by the static fromJsonApi methods. It serves as an
 * attendee row, a what's-up feed row and a component child. Friend and pending state are read
 * through the connection, and the event through the component looked up by componentId. The
 * @Ignore fields hold list state only: row type and selection.
 */
package com.zalviren.carbon.model.entity;

import com.zalviren.carbon.model.base.ComponentChild;
import com.zalviren.carbon.model.base.ListItem;
import com.zalviren.carbon.model.base.WhatsUpItem;
import com.zalviren.carbon.model.entity.jsonapi.AttendeeJsonApi;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.util.List;

/**
 * A user taking part in an event, listed in the attendees component componentId. isBanned marks an
 * attendee the organiser removed. listItemType is 1 for a header row (e.g. the "me" header), 2 for
 * a person.
 */
public class Attendee extends RealmObject implements AttendeeItem, ListItem, WhatsUpItem, ComponentChild {

    @PrimaryKey
    private long id;
    private long componentId;
    private User user;
    private boolean isBanned;
    private Connection connection;
    /**
     * Starts as an empty RealmList, so fromJsonApi can append badges straight away and an object
     * built in code never has a null badge list.
     */
    private RealmList<Badge> badges = new RealmList<>();
    @Ignore
    private int listItemType = 2;
    @Ignore
    private boolean isSelected;
    @Ignore
    private boolean isSelectionActive;

    public Attendee() {
    }

    public static Attendee fromJsonApi(AttendeeJsonApi jsonApi) {
        // A null record gives a null attendee rather than an exception, so callers must handle
        // null.
        if (jsonApi == null) return null;
        Attendee attendee = new Attendee(JsonApiIds.idOf(jsonApi));
        attendee.componentId = jsonApi.getComponentId();
        attendee.isBanned = jsonApi.isBanned();
        attendee.user = User.fromJsonApi(jsonApi.getUserJsonApi());
        attendee.connection = Connection.fromConnectionJsonApi(jsonApi.getConnectionJsonApi());
        // Each badge record goes through Badge.fromJsonApi inside JsonApiIds.convert and is
        // appended to the empty list from the field initializer.
        attendee.badges.addAll(JsonApiIds.convert(jsonApi.getBadgeJsonApiList(), Badge::fromJsonApi));
        return attendee;
    }

    public static List<Attendee> fromJsonApi(List<AttendeeJsonApi> jsonApis) {
        return JsonApiIds.convert(jsonApis, (AttendeeJsonApi jsonApi) -> fromJsonApi(jsonApi));
    }

    /**
     * Sets only the primary key; componentId is 0, and user and connection are null until set.
     */
    public Attendee(long id) {
        this.id = id;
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

    @Override
    public long getComponentId() {
        return componentId;
    }

    public void setComponentId(long componentId) {
        this.componentId = componentId;
    }

    @Override
    public Component getComponent() {
        return RealmLookup.copyById(Component.class, componentId);
    }

    /**
     * The event of this attendee's component; null when either is not stored.
     */
    public Event getEvent() {
        Component component = getComponent();
        return component != null ? component.getEvent() : null;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    /**
     * Returns the RealmList itself; if this attendee is managed by Realm, changing the list needs
     * an open write transaction.
     */
    @Override
    public List<Badge> getBadges() {
        return badges;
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

    // Friend and pending state follow the connection linked to this attendee.
    @Override
    public boolean isFriend() {
        // With no connection, this check and the next two all give false.
        return connection != null && connection.isFriend();
    }

    @Override
    public boolean isPending() {
        return connection != null && connection.isPending();
    }

    @Override
    public boolean isSourceMyself() {
        return connection != null && connection.isSourceMyself();
    }

    @Override
    public int getWhatsUpType() {
        return 2;
    }

    /**
     * Equality and hashCode use only the primary key, so a fresh copy of the same attendee matches
     * one already in a list.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Attendee && ((Attendee) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
