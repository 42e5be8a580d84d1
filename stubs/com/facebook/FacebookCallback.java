package com.facebook;

/**
 * Stand-in for com.facebook.FacebookCallback (Facebook login, a sign-in service): the outcome of
 * a login.
 */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
