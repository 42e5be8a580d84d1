package com.zalviren.carbon.model.base;

import com.zalviren.carbon.model.entity.Component;

/**
 * Content that belongs to one component of an event.
 */
public interface ComponentChild {
    long getComponentId();

    Component getComponent();
}
