package com.drarerex.frame.provider.widget;

import com.drarerex.frame.view.base.BaseView;

/**
 * The loader handling shared by the worker observers. The view may be gone after a detach.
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
            if (isCancelable) {
                view.onLoadState();
            } else {
                view.onLoadMoreState();
            }
        }
    }

    void end() {
        if (useLoader && view != null) {
            view.onContentState();
        }
    }

    static String messageOf(Throwable e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }
}
