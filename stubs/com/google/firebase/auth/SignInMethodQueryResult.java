package com.google.firebase.auth;

import java.util.List;

/**
 * Stand-in for com.google.firebase.auth.SignInMethodQueryResult (Firebase Auth, not served): the
 * sign-in methods ("password", "google.com", "facebook.com", ...) of an e-mail address.
 */
public interface SignInMethodQueryResult {
    List<String> getSignInMethods();
}
