package com.filestack.transforms.tasks;

import com.filestack.transforms.ImageTransformTask;

/**
 * Stand-in for com.filestack.transforms.tasks.CompressTask (Filestack Java SDK, not served):
 * compress the image.
 */
public class CompressTask extends ImageTransformTask {
    public CompressTask() {
        super("compress");
    }
}
