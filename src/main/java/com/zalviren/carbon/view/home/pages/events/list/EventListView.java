package com.zalviren.carbon.view.home.pages.events.list;

import com.zalviren.carbon.model.entity.Event;
import com.drarerex.frame.view.fragment.list.BaseListFragmentView;

/**
 * The view of every event list: it is filled with the events its presenter reads.
 */
public interface EventListView extends BaseListFragmentView<Event> {

    void onErrorState();
}
