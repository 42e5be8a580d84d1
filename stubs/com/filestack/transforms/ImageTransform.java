package com.filestack.transforms;

import com.filestack.Config;
import com.filestack.FileLink;
import com.filestack.FileStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for com.filestack.transforms.ImageTransform (Filestack Java SDK, not served; the
 * service does the image work online): store() keeps the result under a new handle. The stand-in
 * does not redraw the image, so the stored result is a copy of the source.
 */
public class ImageTransform {

    private final Config config;
    private final String handle;
    private final List<ImageTransformTask> tasks = new ArrayList<>();

    public ImageTransform(Config config, String handle) {
        this.config = config;
        this.handle = handle;
    }

    public ImageTransform addTask(ImageTransformTask task) {
        tasks.add(task);
        return this;
    }

    public FileLink store() throws IOException {
        return new FileLink(config, FileStore.copy(handle));
    }
}
