/*
 * A resize step whose name carries width and height, null when unset.
 */
package com.filestack.transforms.tasks;

import com.filestack.transforms.ImageTransformTask;

/**
 * Stand-in for com.filestack.transforms.tasks.ResizeTask (Filestack Java SDK, not served): resize
 * to a width and height.
 */
public class ResizeTask extends ImageTransformTask {

    ResizeTask(Integer width, Integer height) {
        super("resize=width:" + width + ",height:" + height);
    }

    public static class Builder {
        private Integer width;
        private Integer height;

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public ResizeTask build() {
            return new ResizeTask(width, height);
        }
    }
}
