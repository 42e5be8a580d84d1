package com.facebook;

/**
 * Stand-in for com.facebook.FacebookException (Facebook login, a sign-in service; plain
 * stand-in in stubs/).
 */
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
