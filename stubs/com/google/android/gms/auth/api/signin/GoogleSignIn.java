package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (Google sign-in, a sign-in
 * service that needs the Google Play services app; plain stand-in): no account chooser answers
 * here, so the account comes from the result Intent of the sign-in screen, in the extras
 * EXTRA_EMAIL (required), EXTRA_ID and EXTRA_DISPLAY_NAME. Its ID token is an unsigned JWT with
 * those claims ("sub", "email", "name"). A result without an e-mail is a cancelled sign-in.
 */
public final class GoogleSignIn {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_EMAIL = "googleSignInEmail";
    public static final String EXTRA_ID = "googleSignInId";
    public static final String EXTRA_DISPLAY_NAME = "googleSignInDisplayName";

    /** GoogleSignInStatusCodes.SIGN_IN_CANCELLED */
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null) return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        String id = data.getStringExtra(EXTRA_ID) != null ? data.getStringExtra(EXTRA_ID) : email;
        String name = data.getStringExtra(EXTRA_DISPLAY_NAME);
        try {
            JSONObject claims = new JSONObject().put("sub", id).put("email", email);
            if (name != null) claims.put("name", name);
            String idToken = part("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + part(claims.toString()) + ".";
            return Tasks.forResult(new GoogleSignInAccount(id, email, name, idToken));
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
    }

    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
