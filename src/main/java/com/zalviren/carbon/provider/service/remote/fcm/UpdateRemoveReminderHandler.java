/*
 * Reads a push about changed or removed sessions from its kept bundle, parsing each value when
 * asked. fromBundle admits only types 7 and 8. getSessionIds prefers the session_ids text and
 * falls back on the ids inside session_updates, which getSessionUpdateList parses with Gson.
 */
package com.zalviren.carbon.provider.service.remote.fcm;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.zalviren.carbon.model.entity.SessionUpdate;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * A push about changed (type 7) or removed (type 8) sessions of a component, whose reminders no
 * longer hold.
 */
public class UpdateRemoveReminderHandler {

    static final String KEY_COMPONENT_ID = "component_id";
    static final String KEY_SESSION_IDS = "session_ids";
    static final String KEY_SESSION_UPDATES = "session_updates";

    /**
     * With this policy, a camel-case Java field such as startTime is matched to the JSON key
     * start_time.
     */
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    private final Bundle bundle;

    private UpdateRemoveReminderHandler(Bundle bundle) {
        this.bundle = bundle;
    }

    @Nullable
    public static UpdateRemoveReminderHandler fromBundle(@Nullable Bundle bundle) {
        // A missing or non-numeric type reads as -1 and is refused.
        if (bundle == null || !NotificationBundle.isReminderType(NotificationBundle.getType(bundle))) {
            return null;
        }
        return new UpdateRemoveReminderHandler(bundle);
    }

    public int getType() {
        return NotificationBundle.getType(bundle);
    }

    public long getComponentId() {
        return NotificationBundle.getLong(bundle, KEY_COMPONENT_ID);
    }

    /**
     * The ids sent as "1,2,3"; for an update, the ids of the updated sessions.
     */
    public List<Long> getSessionIds() {
        List<Long> ids = new ArrayList<>();
        String value = NotificationBundle.getString(bundle, KEY_SESSION_IDS);
        if (value != null) {
            // Brackets and whitespace are stripped first, so "[1, 2,3]" and "1,2,3" both give 1,
            // 2, 3. Empty pieces from ",," or a trailing comma are skipped, and a non-numeric
            // piece throws NumberFormatException out of this method.
            for (String id : value.replaceAll("[\\[\\]\\s]", "").split(",")) {
                if (!id.isEmpty()) {
                    ids.add(Long.parseLong(id));
                }
            }
        }
        // Only when session_ids is absent or gave no ids are the updates' ids used, in the order
        // of the array.
        if (ids.isEmpty()) {
            for (SessionUpdate sessionUpdate : getSessionUpdateList()) {
                ids.add(sessionUpdate.getId());
            }
        }
        return ids;
    }

    /**
     * The new times of each updated session, sent as a JSON array of {id, start_time, end_time}.
     */
    public List<SessionUpdate> getSessionUpdateList() {
        String value = NotificationBundle.getString(bundle, KEY_SESSION_UPDATES);
        // Gson returns null for the JSON text null; that and a missing key both give an empty
        // list, while malformed JSON throws from fromJson.
        List<SessionUpdate> updates = value != null ? GSON.fromJson(value, new TypeToken<List<SessionUpdate>>() {
        }.getType()) : null;
        return updates != null ? updates : new ArrayList<>();
    }
}
