package com.google.firebase.firestore;

/**
 * Stand-in for com.google.firebase.firestore.SetOptions (Cloud Firestore, not served): set() that
 * merges into the stored document instead of replacing it.
 */
public final class SetOptions {

    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    public static SetOptions merge() {
        return MERGE;
    }
}
