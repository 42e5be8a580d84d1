package com.filestack.transforms;

/**
 * Stand-in for com.filestack.transforms.ImageTransformTask (Filestack Java SDK, not served): one
 * named step of an image transformation.
 */
public class ImageTransformTask {

    private final String name;

    public ImageTransformTask(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
