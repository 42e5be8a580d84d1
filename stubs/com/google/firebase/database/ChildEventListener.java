package com.google.firebase.database;

/**
 * Stand-in for com.google.firebase.database.ChildEventListener (Firebase Realtime Database, not
 * served): told each child at a place as it is added, changed or removed; the children present
 * when it is added come first, as added.
 */
public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
