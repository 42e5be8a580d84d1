package com.zalviren.carbon.model.entity;

/**
 * The Firebase ID token of the signed-in user (uid), sent to the backend to authenticate.
 */
public class AccessToken {

    private final String uid;
    private final String token;

    public AccessToken(String uid, String token) {
        this.uid = uid;
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }
}
