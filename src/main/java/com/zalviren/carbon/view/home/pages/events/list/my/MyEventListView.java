/*
 * Marks the user's own events list as a view type, adding nothing to EventListView.
 */
package com.zalviren.carbon.view.home.pages.events.list.my;

import com.zalviren.carbon.view.home.pages.events.list.EventListView;

public interface MyEventListView extends EventListView {
}
