/*
 * A Realm-stored agenda session that also serves as a list row, a What's Up entry, a stream, and a
 * host for chat, polls, Q&A and custom tabs. fromJsonApi copies the times, stream, counts, rating
 * and the chat, poll and Q&A switches, and converts the tracks. The meeting flag, exchange, custom
 * tabs and their switch, and the updated flag are set only later, through setters. listItemType is
 * never stored, and equality and hashing use the id alone.
 */
package com.zalviren.carbon.model.entity;

import com.zalviren.carbon.model.base.AttendeeInteractionItem;
import com.zalviren.carbon.model.base.ComponentChild;
import com.zalviren.carbon.model.base.ListItem;
import com.zalviren.carbon.model.base.StreamItem;
import com.zalviren.carbon.model.base.WhatsUpItem;
import com.zalviren.carbon.model.entity.jsonapi.SessionJsonApi;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.util.List;

/**
 * A session of an agenda component. Times are epoch seconds. A meeting shown in the agenda is a
 * session too (isMeeting, id = -meeting id). listItemType is 1 for a header row, 2 for a session.
 */
public class Session extends RealmObject implements ListItem, WhatsUpItem, StreamItem, AttendeeInteractionItem, ComponentChild {

    @PrimaryKey
    private long id;
    private long componentId;
    private String name;
    private long startTime;
    private long endTime;
    private boolean isMeeting;
    private boolean isStreamEnabled;
    private String streamUrl;
    /**
     * Starts as an empty list so that fromJsonApi can add converted tracks straight away.
     */
    private RealmList<Track> tracks = new RealmList<>();
    private SessionExchange sessionExchange;
    private long attendeeCount;
    private double averageRating;
    private long ratingCount;
    private boolean isChatEnabled;
    private boolean isPollingEnabled;
    private boolean isQaEnabled;
    private boolean isCustomTabEnabled;
    /**
     * Stays null until setCustomTabs is called, and isCustomTabActive treats null as no tabs.
     */
    private RealmList<CustomTab> customTabs;
    private boolean isUpdated;
    /**
     * Because this field is not stored, a session read back from Realm or copied from it has
     * listItemType 2 again, whatever value was set before.
     */
    @Ignore
    private int listItemType = 2;

    public Session() {
    }

    public static Session fromJsonApi(SessionJsonApi jsonApi) {
        if (jsonApi == null) return null;
        Session session = new Session();
        session.id = JsonApiIds.idOf(jsonApi);
        session.componentId = jsonApi.getComponentId();
        session.name = jsonApi.getName();
        session.startTime = jsonApi.getStartTime();
        session.endTime = jsonApi.getEndTime();
        session.isStreamEnabled = jsonApi.isStreamEnabled();
        session.streamUrl = jsonApi.getStreamUrl();
        session.attendeeCount = jsonApi.getAttendeeCount();
        session.averageRating = jsonApi.getAverageRating();
        session.ratingCount = jsonApi.getRatingCount();
        session.isChatEnabled = jsonApi.isChatEnabled();
        session.isPollingEnabled = jsonApi.isPollingEnabled();
        session.isQaEnabled = jsonApi.isQaEnabled();
        // Tracks are converted with Track.fromJsonApi, which has no null check of its own.
        session.tracks.addAll(JsonApiIds.convert(jsonApi.getTrackJsonApiList(), Track::fromJsonApi));
        return session;
    }

    public static List<Session> fromJsonApi(List<SessionJsonApi> jsonApis) {
        return JsonApiIds.convert(jsonApis, (SessionJsonApi jsonApi) -> fromJsonApi(jsonApi));
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public long getComponentId() {
        return componentId;
    }

    @Override
    public Component getComponent() {
        // Opens the default Realm for this one lookup and closes it again. It returns an unmanaged
        // copy of the component, or null when no component has componentId.
        return RealmLookup.copyById(Component.class, componentId);
    }

    /**
     * Does the same lookup in a Realm the caller already holds, which avoids another open and
     * close. The caller keeps ownership of that Realm.
     */
    public Component getComponent(Realm realm) {
        return RealmLookup.copyById(realm, Component.class, componentId);
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public boolean isMeeting() {
        return isMeeting;
    }

    public void setMeeting(boolean meeting) {
        isMeeting = meeting;
    }

    public boolean isStreamEnabled() {
        return isStreamEnabled;
    }

    @Override
    public String getStreamUrl() {
        return streamUrl;
    }

    public List<Track> getTracks() {
        return tracks;
    }

    public SessionExchange getSessionExchange() {
        return sessionExchange;
    }

    public void setSessionExchange(SessionExchange sessionExchange) {
        this.sessionExchange = sessionExchange;
    }

    public void setAttendeeCount(long attendeeCount) {
        this.attendeeCount = attendeeCount;
    }

    public void setAverageRating(double averageRating) {
        this.averageRating = averageRating;
    }

    public void setRatingCount(long ratingCount) {
        this.ratingCount = ratingCount;
    }

    public void setChatEnabled(boolean chatEnabled) {
        isChatEnabled = chatEnabled;
    }

    public void setPollingEnabled(boolean pollingEnabled) {
        isPollingEnabled = pollingEnabled;
    }

    public void setQaEnabled(boolean qaEnabled) {
        isQaEnabled = qaEnabled;
    }

    public void setCustomTabEnabled(boolean customTabEnabled) {
        isCustomTabEnabled = customTabEnabled;
    }

    public List<CustomTab> getCustomTabs() {
        return customTabs;
    }

    /**
     * The tabs are copied into a new RealmList, so later changes to the caller's list do not reach
     * the session. Passing null clears the tabs, which makes isCustomTabActive false.
     */
    public void setCustomTabs(List<CustomTab> customTabs) {
        if (customTabs == null) {
            this.customTabs = null;
        } else {
            this.customTabs = new RealmList<>();
            this.customTabs.addAll(customTabs);
        }
    }

    public void setUpdated(boolean updated) {
        isUpdated = updated;
    }

    @Override
    public int getListItemType() {
        return listItemType;
    }

    public void setListItemType(int listItemType) {
        this.listItemType = listItemType;
    }

    @Override
    public int getWhatsUpType() {
        // The constant 1 marks every session as the same What's Up kind.
        return 1;
    }

    @Override
    public String getInteractorTitle() {
        return name;
    }

    @Override
    public boolean isChatActive() {
        return isChatEnabled;
    }

    @Override
    public boolean isQandAActive() {
        return isQaEnabled;
    }

    @Override
    public boolean isPollActive() {
        return isPollingEnabled;
    }

    /**
     * Active only when enabled and at least one tab is there to open.
     */
    @Override
    public boolean isCustomTabActive() {
        return isCustomTabEnabled && customTabs != null && !customTabs.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        // Only ids are compared. A meeting row built from meeting 5 has id -5, so it differs from
        // session 5, while two copies of session 5 with different names are equal.
        return o instanceof Session && ((Session) o).id == id;
    }

    @Override
    public int hashCode() {
        // Hashes the id alone to match equals, so sessions work as keys in hash sets and maps.
        return Long.hashCode(id);
    }
}
