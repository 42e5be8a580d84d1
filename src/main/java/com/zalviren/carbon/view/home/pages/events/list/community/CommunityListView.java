/*
 * Marks the community events list as a view type of its own, adding nothing to EventListView.
 */
package com.zalviren.carbon.view.home.pages.events.list.community;

import com.zalviren.carbon.view.home.pages.events.list.EventListView;

public interface CommunityListView extends EventListView {
}
