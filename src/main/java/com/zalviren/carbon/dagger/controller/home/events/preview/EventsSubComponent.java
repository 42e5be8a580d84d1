/*
 * Subcomponent for the four event-list fragments, each injected with its presenter from
 * EventsModule, and parent of the search subcomponent.
 */
package com.zalviren.carbon.dagger.controller.home.events.preview;

import com.zalviren.carbon.dagger.controller.home.events.search.SearchModule;
import com.zalviren.carbon.dagger.controller.home.events.search.SearchSubComponent;
import com.zalviren.carbon.view.home.pages.events.list.community.CommunityListFragment;
import com.zalviren.carbon.view.home.pages.events.list.featured.FeaturedEventListFragment;
import com.zalviren.carbon.view.home.pages.events.list.my.MyEventListFragment;
import com.zalviren.carbon.view.home.pages.events.list.past.PastEventListFragment;

import dagger.Subcomponent;

@Subcomponent(modules = EventsModule.class)
public interface EventsSubComponent {

    /**
     * SearchSubComponent inherits this graph, which is how SearchModule's presenter gets its
     * EventInteractor without binding it itself.
     */
    SearchSubComponent createSearchSubComponent(SearchModule searchModule);

    void inject(CommunityListFragment communityListFragment);

    void inject(FeaturedEventListFragment featuredEventListFragment);

    void inject(MyEventListFragment myEventListFragment);

    void inject(PastEventListFragment pastEventListFragment);
}
