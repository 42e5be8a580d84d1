package com.zalviren.carbon.model.entity;

import com.zalviren.carbon.model.base.ComponentChild;

/**
 * A title row put between the groups of a list of component children; it belongs to no component.
 */
public class Header implements ComponentChild {

    private final String title;

    public Header(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public long getComponentId() {
        return -1L;
    }

    @Override
    public Component getComponent() {
        return null;
    }
}
