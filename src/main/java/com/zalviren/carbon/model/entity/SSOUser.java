package com.zalviren.carbon.model.entity;

/**
 * The user the single sign-on page hands back as JSON, with the custom token to sign in with.
 */
public class SSOUser {

    private String uid;
    private String email;
    private String token;

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getToken() {
        return token;
    }
}
