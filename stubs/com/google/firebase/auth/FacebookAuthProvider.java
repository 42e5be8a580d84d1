/*
 * Wraps a non-empty Facebook token as a credential.
 */
package com.google.firebase.auth;

/**
 * Stand-in for com.google.firebase.auth.FacebookAuthProvider (Firebase Auth, not served).
 */
public class FacebookAuthProvider {

    public static final String PROVIDER_ID = "facebook.com";

    private FacebookAuthProvider() {
    }

    public static AuthCredential getCredential(String accessToken) {
        if (accessToken == null || accessToken.isEmpty()) throw new IllegalArgumentException("Given String is empty or null");
        return new AuthCredential(PROVIDER_ID, accessToken, null);
    }
}
