package com.drarerex.frame.provider.widget;

import android.os.Handler;
import android.os.Looper;

import com.drarerex.frame.core.FrameApp;
import com.drarerex.frame.provider.network.error.exception.ResponseException;
import com.drarerex.frame.provider.utils.exception.OnPurposeException;
import com.drarerex.frame.view.base.BaseView;

import retrofit2.HttpException;

/**
 * The loader handling shared by the worker observers. The view may be gone after a detach;
 * its states change on the main thread.
 */
final class WorkerState {

    private final BaseView view;

    private final boolean useLoader;

    private final boolean isCancelable;

    WorkerState(BaseView view, boolean useLoader, boolean isCancelable) {
        this.view = view;
        this.useLoader = useLoader;
        this.isCancelable = isCancelable;
    }

    void start() {
        if (useLoader && view != null) {
            onMainThread(isCancelable ? view::onLoadState : view::onLoadMoreState);
        }
    }

    void end() {
        if (useLoader && view != null) {
            onMainThread(view::onContentState);
        }
    }

    private static void onMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    static String messageOf(Throwable e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    /**
     * Hands an error that ended the work on to telemetry as a frontend error, unless the backend
     * gave it (a refused response, or a refusal carrying the backend's code).
     */
    static void report(Throwable e) {
        boolean fromBackend = e instanceof HttpException || e instanceof ResponseException
                || e instanceof OnPurposeException && ((OnPurposeException) e).getCode() != null;
        FrameApp<?> app = FrameApp.getInstance();
        if (!fromBackend && app != null && app.getTelemetryInstance() != null) {
            app.getTelemetryInstance().logFrontendError(messageOf(e));
        }
    }
}
