package com.google.firebase.database;

/**
 * Stand-in for com.google.firebase.database.DatabaseError (Firebase Realtime Database, not
 * served): why a listener was cancelled.
 */
public class DatabaseError {

    private final int code;
    private final String message;

    DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }
}
