package com.google.firebase.auth;

/**
 * Stand-in for com.google.firebase.auth.GetTokenResult (Firebase Auth, not served): the signed-in
 * user's ID token.
 */
public class GetTokenResult {

    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
