package com.drarerex.frame.provider.widget;

import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.view.base.BaseView;

import io.reactivex.observers.DisposableCompletableObserver;

/**
 * The completable form of WorkerDisposableSingleObserver.
 */
public class WorkerDisposableCompletableObserver extends DisposableCompletableObserver {

    protected final String TAG = getClass().getSimpleName();

    private final WorkerState state;

    public WorkerDisposableCompletableObserver(BaseView view, boolean useLoader) {
        this(view, useLoader, true);
    }

    public WorkerDisposableCompletableObserver(BaseView view, boolean useLoader, boolean isCancelable) {
        state = new WorkerState(view, useLoader, isCancelable);
    }

    @Override
    protected void onStart() {
        state.start();
    }

    @Override
    public void onComplete() {
        onEnd();
    }

    @Override
    public void onError(Throwable e) {
        Logger.e(TAG, "onError: ", e);
        WorkerState.report(e);
        onEnd();
        onError(WorkerState.messageOf(e));
    }

    /** The message of the error that ended the work. */
    public void onError(String errorMessage) {
        Logger.d(TAG, "onError() called with: errorMessage = [" + errorMessage + "]");
    }

    /**
     * Runs after completion, and after an error before its message is handed on, so a state that the
     * message shows stays.
     */
    protected void onEnd() {
        state.end();
    }
}
