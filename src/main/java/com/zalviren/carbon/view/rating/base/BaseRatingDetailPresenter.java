/*
 * Presenter contract for the rating detail screen. It restates attach and detach from the base
 * presenter and adds a delayed back-press request, tied to a BaseRatingDetailView type.
 */
package com.zalviren.carbon.view.rating.base;

import com.drarerex.frame.view.base.BaseView;
import com.drarerex.frame.view.fragment.BaseFragmentPresenter;

import io.reactivex.disposables.CompositeDisposable;

public interface BaseRatingDetailPresenter<BaseRatingDetailViewT extends BaseRatingDetailView>
        extends BaseFragmentPresenter {
    @Override
    void attachView(BaseView view, CompositeDisposable disposable);

    @Override
    void detachView(boolean retainInstance);

    void activityBackPressDelayed();
}
