/*
 * Declares the member-list presenter contract by restating the base attendee-list presenter's
 * paging, refresh, back-press and view attach/detach methods, with MemberListView as the view type
 * and AttendeeItem as the item type. It adds no methods of its own.
 */
package com.zalviren.carbon.view.home.pages.chatkit.message.detail.members;

import com.zalviren.carbon.model.entity.AttendeeItem;
import com.zalviren.carbon.view.home.pages.events.attendeelist.base.BaseAttendeeListPresenter;
import com.drarerex.frame.view.base.BaseView;

import io.reactivex.disposables.CompositeDisposable;

public interface MemberListPresenter extends BaseAttendeeListPresenter<AttendeeItem, MemberListView> {
    @Override
    void executePaginatedList();

    @Override
    void attachView(BaseView view, CompositeDisposable disposable);

    @Override
    void detachView(boolean finishing);

    @Override
    void activityBackPressDelayed();

    // region Override
    @Override
    void refresh();

    @Override
    void initItemList();

    @Override
    void loadMore();

    @Override
    int getPageCount();

    @Override
    boolean isMoreDataFinished();
    // endregion
}
