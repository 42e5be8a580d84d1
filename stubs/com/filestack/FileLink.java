package com.filestack;

import com.filestack.transforms.ImageTransform;

/**
 * Stand-in for com.filestack.FileLink (Filestack Java SDK, not served): a stored file, named by
 * its handle.
 */
public class FileLink {

    private final Config config;
    private final String handle;

    public FileLink(Config config, String handle) {
        this.config = config;
        this.handle = handle;
    }

    public String getHandle() {
        return handle;
    }

    public ImageTransform imageTransform() {
        return new ImageTransform(config, handle);
    }
}
