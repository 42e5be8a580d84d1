package com.drarerex.frame.model;

import com.drarerex.frame.provider.widget.OnAsyncSetter;

/**
 * A value that a screen keeps across recreation, with the setter that puts it back.
 */
public class VariableHolder {

    private final Object value;

    private final OnAsyncSetter<Object> setter;

    public VariableHolder(Object value, OnAsyncSetter<Object> setter) {
        this.value = value;
        this.setter = setter;
    }

    public Object getValue() {
        return value;
    }

    public OnAsyncSetter<Object> getSetter() {
        return setter;
    }
}
