package com.google.firebase.auth;

/**
 * Stand-in for com.google.firebase.auth.GoogleAuthProvider (Firebase Auth, not served).
 */
public class GoogleAuthProvider {

    public static final String PROVIDER_ID = "google.com";

    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        if (idToken == null && accessToken == null)
            throw new IllegalArgumentException("Must specify an idToken or an accessToken.");
        // Only one token is kept, the ID token when both are given, while the SDK's credential
        // holds both.
        return new AuthCredential(PROVIDER_ID, idToken != null ? idToken : accessToken, null);
    }
}
