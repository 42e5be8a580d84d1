/*
 * Presenter contract shared by attendee-like lists: paginated loading, refresh, first-page reload,
 * page count and delayed back press.
 */
package com.zalviren.carbon.view.home.pages.events.attendeelist.base;

import com.drarerex.frame.view.fragment.list.BaseListFragmentPresenter;

public interface BaseAttendeeListPresenter<T, V extends BaseAttendeeListView<T>> extends BaseListFragmentPresenter {

    void executePaginatedList();

    void activityBackPressDelayed();

    void refresh();

    void initItemList();

    int getPageCount();
}
