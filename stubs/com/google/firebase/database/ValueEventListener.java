package com.google.firebase.database;

/**
 * Stand-in for com.google.firebase.database.ValueEventListener (Firebase Realtime Database, not
 * served): told the whole data at a place, at once and after each change.
 */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
