/*
 * Builds Firebase database references for Q&A data under a component node. A single question lives
 * at componentId/qa/qaId. The list path prefers a positive session id, then a positive stream id,
 * then the event id, with null or non-positive ids treated as absent; for example, component 7
 * with no session and stream 5 gives 7/live_stream/5/qa.
 */
package com.zalviren.carbon.provider.helper;

import androidx.annotation.Nullable;

import com.google.firebase.database.DatabaseReference;

public class QAHelper {
    public static DatabaseReference getQaItemDatabaseReference(DatabaseReference firebase,
                                                               long componentId,
                                                               long qaId) {
        return firebase
                .child(String.valueOf(componentId))
                .child("qa")
                .child(String.valueOf(qaId));
    }

    public static DatabaseReference getQaListDatabaseReference(DatabaseReference firebase,
                                                               long componentId,
                                                               long eventId,
                                                               @Nullable Long sessionId,
                                                               @Nullable Long streamId) {

        if (sessionId != null && sessionId > 0) {
            return firebase
                    .child(String.valueOf(componentId))
                    .child("session")
                    .child(String.valueOf(sessionId))
                    .child("qa");
        } else if (streamId != null && streamId > 0) {
            return firebase
                    .child(String.valueOf(componentId))
                    .child("live_stream")
                    .child(String.valueOf(streamId))
                    .child("qa");
        }
        return firebase
                .child(String.valueOf(componentId))
                .child("component")
                .child(String.valueOf(eventId))
                .child("qa");
    }
}
