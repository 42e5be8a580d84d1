/*
 * Keeps only the content type and custom pairs; the size, name and times that Firebase's metadata
 * reports are absent here.
 */
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for com.google.firebase.storage.StorageMetadata (Cloud Storage for Firebase, not
 * served): the content type and custom metadata stored with a file.
 */
public class StorageMetadata {

    private final String contentType;
    private final Map<String, String> customMetadata;

    private StorageMetadata(String contentType, Map<String, String> customMetadata) {
        this.contentType = contentType;
        this.customMetadata = customMetadata;
    }

    public String getContentType() {
        return contentType;
    }

    public String getCustomMetadata(String key) {
        return customMetadata.get(key);
    }

    public static class Builder {
        private String contentType;
        private final Map<String, String> customMetadata = new HashMap<>();

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setCustomMetadata(String key, String value) {
            customMetadata.put(key, value);
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata(contentType, new HashMap<>(customMetadata));
        }
    }
}
