package com.google.firebase.auth;

import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Auth, not served): a signed-in
 * account of the FirebaseAuth stand-in. Its ID token is an unsigned JWT (alg "none") with the
 * uid, e-mail and sign-in provider, for the app's backend stand-in to read.
 */
public class FirebaseUser {

    private final FirebaseAuth auth;
    final FirebaseAuth.Account account;

    FirebaseUser(FirebaseAuth auth, FirebaseAuth.Account account) {
        this.auth = auth;
        this.account = account;
    }

    public String getUid() {
        return account.uid;
    }

    public String getEmail() {
        return account.email;
    }

    public String getDisplayName() {
        return account.displayName;
    }

    public Uri getPhotoUrl() {
        return account.photoUri;
    }

    public Task<Void> delete() {
        return auth.delete(account);
    }

    public Task<Void> updateEmail(String email) {
        return auth.updateEmail(account, email);
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        synchronized (auth) {
            if (request.displayName != null) account.displayName = request.displayName;
            if (request.photoUri != null) account.photoUri = request.photoUri;
        }
        // The task is already complete when returned, while the SDK's task completes only after
        // the server accepts the change.
        return Tasks.forResult(null);
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (!auth.exists(account))
            return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier. The user may have been deleted."));
        try {
            long now = System.currentTimeMillis() / 1000;
            JSONObject claims = new JSONObject()
                    .put("sub", account.uid)
                    .put("user_id", account.uid)
                    .put("email", account.email == null ? JSONObject.NULL : account.email)
                    .put("iat", now)
                    .put("exp", now + 3600)
                    .put("firebase", new JSONObject().put("sign_in_provider",
                            account.providers.isEmpty() ? "custom" : account.providers.keySet().iterator().next()));
            // forceRefresh is ignored and a fresh token is built on every call, where the SDK
            // returns its cached token unless forced or near expiry.
            return Tasks.forResult(new GetTokenResult(part("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + part(claims.toString()) + "."));
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
    }

    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
