/*
 * Wraps an event push's extras and keeps the bundle itself, so every getter reads and parses its
 * value again on each call. fromBundle accepts a bundle only when it holds component_id and its
 * type is neither a session update nor a removal; UpdateRemoveReminderHandler takes those two
 * types instead.
 */
package com.zalviren.carbon.provider.service.remote.fcm;

import android.os.Bundle;

import androidx.annotation.Nullable;

/**
 * An event's push (types 1 to 6 and 10): the component and the object it is about.
 */
public class SocioNotificationHandler {

    static final String KEY_COMPONENT_ID = "component_id";
    static final String KEY_ROOT_ID = "root_id";
    static final String KEY_TARGET_ID = "target_id";
    static final String KEY_TARGET_TYPE = "target_type";
    static final String KEY_URL = "url";
    static final String KEY_WEB_PLATFORM = "web_platform";

    /**
     * Kept as given, not read into fields, so a change to this bundle shows in the next getter
     * call.
     */
    private final Bundle bundle;

    private SocioNotificationHandler(Bundle bundle) {
        this.bundle = bundle;
    }

    @Nullable
    public static SocioNotificationHandler fromBundle(@Nullable Bundle bundle) {
        // A type 7 or 8 push also carries component_id, so the type check keeps it out of this
        // handler. A missing type reads as -1 and passes.
        if (bundle == null || !bundle.containsKey(KEY_COMPONENT_ID) || NotificationBundle.isReminderType(NotificationBundle.getType(bundle))) {
            return null;
        }
        return new SocioNotificationHandler(bundle);
    }

    public long getComponentId() {
        // A missing or non-numeric id gives -1, as do the root and target ids below.
        return NotificationBundle.getLong(bundle, KEY_COMPONENT_ID);
    }

    public String getTitle() {
        return NotificationBundle.getString(bundle, FMS.KEY_TITLE);
    }

    public String getBody() {
        return NotificationBundle.getString(bundle, FMS.KEY_BODY);
    }

    public int getType() {
        return NotificationBundle.getType(bundle);
    }

    public long getRootId() {
        return NotificationBundle.getLong(bundle, KEY_ROOT_ID);
    }

    public long getTargetId() {
        return NotificationBundle.getLong(bundle, KEY_TARGET_ID);
    }

    public String getTargetType() {
        // Null when absent, as for the url and the web platform.
        return NotificationBundle.getString(bundle, KEY_TARGET_TYPE);
    }

    public String getUrl() {
        return NotificationBundle.getString(bundle, KEY_URL);
    }

    public String getWebPlatform() {
        return NotificationBundle.getString(bundle, KEY_WEB_PLATFORM);
    }
}
