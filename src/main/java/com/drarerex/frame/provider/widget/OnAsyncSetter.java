package com.drarerex.frame.provider.widget;

/**
 * Callback that hands a result back to its caller. Only onObjectResult is abstract, so it can be
 * written as a lambda.
 */
public interface OnAsyncSetter<T> {

    void onObjectResult(T result);

    default void onIntegerResult(int result) {
    }

    default void onVoid() {
    }
}
