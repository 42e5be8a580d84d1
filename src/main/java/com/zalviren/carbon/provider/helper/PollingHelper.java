/*
 * Builds Firebase database references for poll data under a component node. A positive session id
 * takes precedence, then a positive stream id; otherwise the path falls back to the event id under
 * "component". A null or non-positive id counts as absent. For example, component 7 with session
 * 12 gives 7/session/12/polling, and with neither id gives 7/component/<eventId>/polling.
 */
package com.zalviren.carbon.provider.helper;

import androidx.annotation.Nullable;

import com.google.firebase.database.DatabaseReference;

public class PollingHelper {
    public static DatabaseReference getComponentPollingReference(DatabaseReference firebaseReference,
                                                                 long componentId,
                                                                 long eventId,
                                                                 @Nullable Long sessionId,
                                                                 @Nullable Long streamId) {
        if (sessionId != null && sessionId > 0) {
            return firebaseReference
                    .child(String.valueOf(componentId))
                    .child("session")
                    .child(String.valueOf(sessionId))
                    .child("polling");
        } else if (streamId != null && streamId > 0) {
            return firebaseReference
                    .child(String.valueOf(componentId))
                    .child("live_stream")
                    .child(String.valueOf(streamId))
                    .child("polling");
        }
        return firebaseReference
                .child(String.valueOf(componentId))
                .child("component")
                .child(String.valueOf(eventId))
                .child("polling");
    }

    /**
     * Uses the same path choice as getComponentPollingReference, with "poll_results" appended
     * beneath the polling node.
     */
    public static DatabaseReference getPollingResultsReference(DatabaseReference firebaseReference,
                                                               long componentId,
                                                               long eventId,
                                                               @Nullable Long sessionId,
                                                               @Nullable Long streamId) {
        return getComponentPollingReference(firebaseReference, componentId, eventId, sessionId, streamId)
                .child("poll_results");
    }
}
