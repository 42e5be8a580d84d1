package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for com.facebook.GraphRequest (Facebook's Graph API, a sign-in service's; plain
 * stand-in): the "me" request answers the profile (id, email, first_name, last_name, name) that
 * the login screen handed back with the token, and an unknown token's request fails.
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private static final Map<String, JSONObject> PROFILES = new ConcurrentHashMap<>();

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    /** Kept by the login stand-in: the profile of the account the token signs in. */
    public static void remember(AccessToken token, String email, String firstName, String lastName) {
        try {
            JSONObject profile = new JSONObject().put("id", token.getUserId()).put("email", email)
                    .put("first_name", firstName).put("last_name", lastName);
            if (firstName != null) profile.put("name", lastName == null ? firstName : firstName + " " + lastName);
            PROFILES.put(token.getToken(), profile);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public GraphResponse executeAndWait() {
        JSONObject profile = accessToken == null ? null : PROFILES.get(accessToken.getToken());
        GraphResponse response = new GraphResponse(profile);
        if (callback != null) callback.onCompleted(profile, response);
        return response;
    }
}
