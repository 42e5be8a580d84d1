/*
 * Marks the past events list as a view type, adding nothing to EventListView.
 */
package com.zalviren.carbon.view.home.pages.events.list.past;

import com.zalviren.carbon.view.home.pages.events.list.EventListView;

public interface PastEventListView extends EventListView {
}
