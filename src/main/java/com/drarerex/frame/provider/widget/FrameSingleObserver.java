package com.drarerex.frame.provider.widget;

import com.drarerex.frame.provider.helper.Logger;

import io.reactivex.observers.DisposableSingleObserver;

/**
 * A single observer whose callbacks are optional: success does nothing and errors are logged.
 */
public class FrameSingleObserver<T> extends DisposableSingleObserver<T> {

    protected final String TAG = getClass().getSimpleName();

    @Override
    public void onSuccess(T value) {
    }

    @Override
    public void onError(Throwable e) {
        Logger.e(TAG, "onError: ", e);
    }
}
