package com.zalviren.carbon.view.home.pages.events.list;

import com.drarerex.frame.view.base.BaseView;
import com.drarerex.frame.view.fragment.list.BaseListFragmentPresenter;

import io.reactivex.disposables.CompositeDisposable;

/**
 * A list of events kept in Realm: the featured, my, past and community lists.
 */
public interface EventListPresenter extends BaseListFragmentPresenter {

    @Override
    void attachView(BaseView view, CompositeDisposable compositeDisposable);

    @Override
    void detachView(boolean retainInstance);

    void activityBackPressDelayed();

    int getPageCount();

    void initItemList();

    void refresh();
}
