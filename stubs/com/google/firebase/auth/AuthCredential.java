package com.google.firebase.auth;

/**
 * Stand-in for com.google.firebase.auth.AuthCredential (Firebase Auth, not served): what a
 * provider gave to sign in with.
 */
public class AuthCredential {

    final String provider;
    final String token;
    final String secret;

    AuthCredential(String provider, String token, String secret) {
        this.provider = provider;
        this.token = token;
        this.secret = secret;
    }

    public String getProvider() {
        return provider;
    }
}
