package com.google.firebase.firestore;

/**
 * Stand-in for com.google.firebase.firestore.EventListener (Cloud Firestore, not served): told a
 * snapshot at once and after each change, or the error.
 */
public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
