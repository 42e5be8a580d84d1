package com.google.firebase.auth;

/**
 * Stand-in for com.google.firebase.auth.FirebaseAuthException (Firebase Auth, not served): a
 * refused sign-in or account change, with Firebase's error code.
 */
public class FirebaseAuthException extends Exception {

    private final String errorCode;

    public FirebaseAuthException(String code, String message) {
        super(message);
        this.errorCode = code;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
