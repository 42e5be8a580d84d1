package com.zalviren.carbon.provider.service.reminder;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A scheduled local reminder for a session, kept so that reminders can be set again after a
 * restart of the device and removed with their session or component.
 */
public class SessionReminder extends RealmObject {

    @PrimaryKey
    private long sessionId;
    private long componentId;
    private long notifyAt;
    private String title;

    public SessionReminder() {
    }

    public SessionReminder(long sessionId, long componentId, long notifyAt, String title) {
        this.sessionId = sessionId;
        this.componentId = componentId;
        this.notifyAt = notifyAt;
        this.title = title;
    }

    public long getSessionId() {
        return sessionId;
    }

    public long getComponentId() {
        return componentId;
    }

    /**
     * Milliseconds since the epoch.
     */
    public long getNotifyAt() {
        return notifyAt;
    }

    public String getTitle() {
        return title;
    }
}
