package com.filestack;

/**
 * Stand-in for com.filestack.Config (Filestack Java SDK, not served; Filestack is an online file
 * service): the API key the uploads are made with.
 */
public class Config {

    private final String apiKey;

    public Config(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getApiKey() {
        return apiKey;
    }
}
