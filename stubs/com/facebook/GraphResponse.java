package com.facebook;

import org.json.JSONObject;

/** Stand-in for com.facebook.GraphResponse (see GraphRequest): the answer's object, null when it failed. */
public class GraphResponse {

    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
