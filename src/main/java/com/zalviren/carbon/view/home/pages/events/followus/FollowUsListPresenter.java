/*
 * Presenter contract for the follow-us list: executeFollowUsList starts a load for one component
 * id, and the rest restate base list-presenter calls for attaching, paging, refresh and back
 * handling.
 */
package com.zalviren.carbon.view.home.pages.events.followus;

import com.drarerex.frame.view.base.BaseView;
import com.drarerex.frame.view.fragment.list.BaseListFragmentPresenter;

import io.reactivex.disposables.CompositeDisposable;

public interface FollowUsListPresenter extends BaseListFragmentPresenter {
    /**
     * Stores the id for later reloads and starts a load whose result reaches the view's
     * fillItemList.
     */
    void executeFollowUsList(long componentId);

    @Override
    void attachView(BaseView view, CompositeDisposable disposable);

    @Override
    void detachView(boolean retainInstance);

    @Override
    void loadMore();

    @Override
    boolean isMoreDataFinished();

    int getPageCount();

    void refresh();

    void initItemList();

    void activityBackPressDelayed();
}
