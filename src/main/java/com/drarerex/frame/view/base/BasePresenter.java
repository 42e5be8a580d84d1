/*
 * Lets BaseActivity and BaseFragment attach a presenter to a view and detach it.
 */
package com.drarerex.frame.view.base;

import io.reactivex.disposables.CompositeDisposable;

public interface BasePresenter {

    void attachView(BaseView view, CompositeDisposable compositeDisposable);

    void detachView(boolean retainInstance);
}
