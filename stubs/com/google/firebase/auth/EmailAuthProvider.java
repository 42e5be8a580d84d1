/*
 * Packs an e-mail and password into a credential.
 */
package com.google.firebase.auth;

/**
 * Stand-in for com.google.firebase.auth.EmailAuthProvider (Firebase Auth, not served).
 */
public class EmailAuthProvider {

    public static final String PROVIDER_ID = "password";

    private EmailAuthProvider() {
    }

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential(PROVIDER_ID, email, password);
    }
}
