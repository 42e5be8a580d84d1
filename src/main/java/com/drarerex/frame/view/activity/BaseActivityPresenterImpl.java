/*
 * Presenter base for activity screens that can close their own activity. removeSelfDelayed posts
 * the finish to the main thread 300 ms later and skips it when the view was detached and nulled in
 * the meantime.
 */
package com.drarerex.frame.view.activity;

import android.os.Handler;
import android.os.Looper;

import com.drarerex.frame.view.base.BasePresenterImpl;

public class BaseActivityPresenterImpl<V extends Object & BaseActivityView> extends BasePresenterImpl<V>
        implements BaseActivityPresenter {

    protected static final long REMOVE_DELAY_MS = 300L;

    /** Finishes the view's activity after a short delay. */
    public void removeSelfDelayed() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (view != null) {
                view.getSelfActivity().finishActivity();
            }
        }, REMOVE_DELAY_MS);
    }
}
