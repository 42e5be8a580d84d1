/*
 * Re-declares the "my events" page's attach, detach, paging, refresh and list-setup methods from
 * EventListPresenter without adding members of its own, so the implementation is typed against
 * this narrower interface.
 */
package com.zalviren.carbon.view.home.pages.events.list.my;

import com.zalviren.carbon.view.home.pages.events.list.EventListPresenter;
import com.drarerex.frame.view.base.BaseView;

import io.reactivex.disposables.CompositeDisposable;

public interface MyEventListPresenter extends EventListPresenter {

    @Override
    void attachView(BaseView view, CompositeDisposable disposable);

    @Override
    void loadMore();

    @Override
    void activityBackPressDelayed();

    @Override
    boolean isMoreDataFinished();

    @Override
    void refresh();

    @Override
    int getPageCount();

    @Override
    void initItemList();

    @Override
    void detachView(boolean isOrientationChange);

}
