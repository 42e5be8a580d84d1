package com.drarerex.frame.provider.widget;

import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.view.base.BaseView;

import io.reactivex.observers.DisposableSingleObserver;

/**
 * Runs a view's work: with useLoader the view shows its loading state from the start until the
 * result or the error arrives. A loader that is not cancelable blocks the screen behind it.
 * Subclasses show the result or the error message.
 */
public class WorkerDisposableSingleObserver<T> extends DisposableSingleObserver<T> {

    protected final String TAG = getClass().getSimpleName();

    private final WorkerState state;

    public WorkerDisposableSingleObserver(BaseView view, boolean useLoader) {
        this(view, useLoader, true);
    }

    public WorkerDisposableSingleObserver(BaseView view, boolean useLoader, boolean isCancelable) {
        state = new WorkerState(view, useLoader, isCancelable);
    }

    @Override
    protected void onStart() {
        state.start();
    }

    @Override
    public void onSuccess(T result) {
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
     * Runs after success, and after an error before its message is handed on, so a state that the
     * message shows stays.
     */
    protected void onEnd() {
        state.end();
    }
}
