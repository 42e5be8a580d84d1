package com.google.firebase.auth;

/**
 * Stand-in for com.google.firebase.auth.AuthResult (Firebase Auth, not served): the user a
 * sign-in signed in.
 */
public interface AuthResult {
    FirebaseUser getUser();
}
