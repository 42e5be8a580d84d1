package com.drarerex.frame.view.fragment;

import android.os.Handler;
import android.os.Looper;

import com.drarerex.frame.view.base.BasePresenterImpl;
import com.drarerex.frame.view.base.BaseView;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class BaseFragmentPresenterImpl<V extends Object & BaseView> extends BasePresenterImpl<V>
        implements BaseFragmentPresenter {

    protected static final long BACK_PRESS_DELAY_MS = 300L;

    /** Holds only the newest pending item update; cleared, never disposed for good. */
    private final CompositeDisposable updateItemDisposable = new CompositeDisposable();

    /** Goes back on the view's activity after a short delay, e.g. after a toast. */
    public void activityBackPressDelayed() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (view instanceof BaseFragmentView) {
                ((BaseFragmentView) view).activityBackPress();
            }
        }, BACK_PRESS_DELAY_MS);
    }

    protected void addUpdateItemDisposable(Disposable disposable) {
        updateItemDisposable.add(disposable);
    }

    protected void clearUpdateItemDisposable() {
        updateItemDisposable.clear();
    }

    @Override
    public void detachView(boolean retainInstance) {
        updateItemDisposable.clear();
        super.detachView(retainInstance);
    }
}
