package com.drarerex.frame.provider.widget;

import com.drarerex.frame.provider.helper.Logger;

import io.reactivex.observers.DisposableCompletableObserver;

/**
 * A completable observer whose callbacks are optional: completion does nothing and errors are
 * logged.
 */
public class FrameCompletableObserver extends DisposableCompletableObserver {

    protected final String TAG = getClass().getSimpleName();

    @Override
    public void onComplete() {
    }

    @Override
    public void onError(Throwable e) {
        Logger.e(TAG, "onError: ", e);
    }
}
