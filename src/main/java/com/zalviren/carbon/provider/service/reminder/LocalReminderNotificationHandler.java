/*
 * Carries a session id from a reminder notification into the launching activity. toBundle writes
 * it under one key, and fromBundle reads it back into an immutable holder, or returns null when
 * the bundle has no such key.
 */
package com.zalviren.carbon.provider.service.reminder;

import android.os.Bundle;

import androidx.annotation.Nullable;

/**
 * The extras a session reminder's notification opens the app with.
 */
public class LocalReminderNotificationHandler {

    static final String KEY_REMINDER_SESSION_ID = "local_reminder_session_id";

    private final long sessionId;

    private LocalReminderNotificationHandler(long sessionId) {
        this.sessionId = sessionId;
    }

    static Bundle toBundle(long sessionId) {
        Bundle bundle = new Bundle();
        bundle.putLong(KEY_REMINDER_SESSION_ID, sessionId);
        return bundle;
    }

    @Nullable
    public static LocalReminderNotificationHandler fromBundle(@Nullable Bundle bundle) {
        // Returns null when the bundle has no key, so an ordinary launch yields no handler.
        // Without the containsKey check, getLong's default of 0 would be mistaken for a session
        // id.
        if (bundle == null || !bundle.containsKey(KEY_REMINDER_SESSION_ID)) {
            return null;
        }
        return new LocalReminderNotificationHandler(bundle.getLong(KEY_REMINDER_SESSION_ID));
    }

    public long getSessionId() {
        return sessionId;
    }
}
