package com.google.firebase.auth;

/**
 * Stand-in for com.google.firebase.auth.FirebaseAuthUserCollisionException (Firebase Auth, not served).
 */
public class FirebaseAuthUserCollisionException extends FirebaseAuthException {
    public FirebaseAuthUserCollisionException(String code, String message) {
        super(code, message);
    }
}
