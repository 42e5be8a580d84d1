/*
 * View contract for attendee-like lists: paginated display plus access to the last list and
 * single-item updates.
 */
package com.zalviren.carbon.view.home.pages.events.attendeelist.base;

import com.drarerex.frame.view.fragment.list.paginated.BasePaginatedListFragmentView;

import java.util.List;

public interface BaseAttendeeListView<T> extends BasePaginatedListFragmentView<T> {

    List<T> getLastList();

    boolean updateItem(Object item);
}
