package com.google.firebase.database;

/**
 * Stand-in for com.google.firebase.database.DatabaseException (Firebase Realtime Database, not
 * served).
 */
public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
