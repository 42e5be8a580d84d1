package com.google.firebase.firestore;

/**
 * Stand-in for com.google.firebase.firestore.ListenerRegistration (Cloud Firestore, not served):
 * removes the snapshot listener it was returned for.
 */
public interface ListenerRegistration {
    void remove();
}
