/*
 * Presenter contract for the splash activity. It restates attach and detach from the base
 * presenter and adds removeSelfDelayed.
 */
package com.zalviren.carbon.view.splash;

import com.drarerex.frame.view.activity.BaseActivityPresenter;
import com.drarerex.frame.view.base.BaseView;

import io.reactivex.disposables.CompositeDisposable;

public interface SplashActivityPresenter extends BaseActivityPresenter {
    @Override
    void attachView(BaseView view, CompositeDisposable disposable);

    @Override
    void detachView(boolean retainInstance);

    void removeSelfDelayed();
}
