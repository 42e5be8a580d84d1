package com.drarerex.frame.provider.widget;

/**
 * Getter that returns a value of type R, either from nothing or from an input of type P.
 * Implementations override the form they serve.
 */
public interface OnAsyncGetter<R, P> {

    default R onGet() {
        return null;
    }

    default R onGet(P input) {
        return null;
    }
}
