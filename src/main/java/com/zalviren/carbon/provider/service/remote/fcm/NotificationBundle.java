package com.zalviren.carbon.provider.service.remote.fcm;

import android.os.Bundle;

import androidx.annotation.Nullable;

/**
 * Reads a push message's data from the extras it opened the app with; every value comes as text.
 */
final class NotificationBundle {

    static final String KEY_TYPE = "type";
    static final int TYPE_SESSION_UPDATE = 7;
    static final int TYPE_SESSION_REMOVE = 8;

    private NotificationBundle() {
    }

    @Nullable
    static String getString(Bundle bundle, String key) {
        Object value = bundle.get(key);
        return value != null ? String.valueOf(value) : null;
    }

    static long getLong(Bundle bundle, String key) {
        String value = getString(bundle, key);
        try {
            return value != null ? Long.parseLong(value.trim()) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static int getType(Bundle bundle) {
        return (int) getLong(bundle, KEY_TYPE);
    }

    /**
     * Changed or removed sessions, whose reminders no longer hold.
     */
    static boolean isReminderType(int type) {
        return type == TYPE_SESSION_UPDATE || type == TYPE_SESSION_REMOVE;
    }
}
