package com.zalviren.carbon.view.home.pages.events.list.featured;

import com.zalviren.carbon.view.home.pages.events.list.EventListView;

public interface FeaturedEventListView extends EventListView {

    /** True once the user has scrolled the carousel. */
    boolean isScrolled();

    void goToSelectedPosition(int position);
}
