package com.filestack;

/**
 * Stand-in for com.filestack.StorageOptions (Filestack Java SDK, not served): the file name and
 * MIME type an upload is stored under.
 */
public class StorageOptions {

    private final String filename;
    private final String mimeType;

    private StorageOptions(String filename, String mimeType) {
        this.filename = filename;
        this.mimeType = mimeType;
    }

    public String getFilename() {
        return filename;
    }

    public String getMimeType() {
        return mimeType;
    }

    public static class Builder {
        private String filename;
        private String mimeType;

        public Builder filename(String filename) {
            this.filename = filename;
            return this;
        }

        public Builder mimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public StorageOptions build() {
            return new StorageOptions(filename, mimeType);
        }
    }
}
