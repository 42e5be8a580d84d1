package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;
import java.util.HashSet;

/**
 * Stand-in for com.facebook.login.LoginManager (Facebook login, a sign-in service that cannot be
 * had here; plain stand-in): logIn starts the login screen for a result; no Facebook screen answers
 * here, so the login ends when a result comes back: RESULT_OK with the extras EXTRA_TOKEN and
 * EXTRA_USER_ID signs in with that token, anything else is a cancel. EXTRA_EMAIL, EXTRA_FIRST_NAME
 * and EXTRA_LAST_NAME give the profile that GraphRequest's "me" answers for that token.
 */
public class LoginManager {

    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final String EXTRA_TOKEN = "com.facebook.login.token";
    public static final String EXTRA_USER_ID = "com.facebook.login.user_id";
    public static final String EXTRA_EMAIL = "com.facebook.login.email";
    public static final String EXTRA_FIRST_NAME = "com.facebook.login.first_name";
    public static final String EXTRA_LAST_NAME = "com.facebook.login.last_name";

    private static final LoginManager INSTANCE = new LoginManager();

    private Collection<String> permissions = new HashSet<>();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl))
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        ((CallbackManagerImpl) callbackManager).registerCallback(
                CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), (resultCode, data) -> {
                    String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
                    if (resultCode != Activity.RESULT_OK || token == null) {
                        callback.onCancel();
                        return true;
                    }
                    AccessToken accessToken = new AccessToken(token, data.getStringExtra(EXTRA_USER_ID));
                    AccessToken.setCurrentAccessToken(accessToken);
                    GraphRequest.remember(accessToken, data.getStringExtra(EXTRA_EMAIL),
                            data.getStringExtra(EXTRA_FIRST_NAME), data.getStringExtra(EXTRA_LAST_NAME));
                    callback.onSuccess(new LoginResult(accessToken, new HashSet<>(permissions), new HashSet<>()));
                    return true;
                });
    }

    private Intent loginIntent(Collection<String> permissions) {
        this.permissions = new HashSet<>(permissions);
        return new Intent(ACTION_LOGIN);
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        fragment.startActivityForResult(loginIntent(permissions), CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(loginIntent(permissions), CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
