/*
 * Declares what the connections screen asks of its presenter: building, paging and refreshing the
 * connection list, adding and removing connections by attendee id, exporting them to an email
 * address, and attaching or detaching the view.
 */
package com.zalviren.carbon.view.home.pages.connections.main;

import com.drarerex.frame.view.base.BaseView;
import com.drarerex.frame.view.fragment.list.BaseListFragmentPresenter;

import io.reactivex.disposables.CompositeDisposable;

public interface ConnectionsPresenter extends BaseListFragmentPresenter {

    void addConnection(long attendeeId);

    void activityBackPressDelayed();

    int getPageCount();

    void exportConnections(String email);

    void initItemList();

    @Override
    boolean isMoreDataFinished();

    @Override
    void loadMore();

    void refresh();

    void removeConnection(long attendeeId);

    @Override
    void attachView(BaseView view, CompositeDisposable compositeDisposable);

    @Override
    void detachView(boolean retainInstance);
}
