package com.zalviren.carbon.dagger.controller.home.events.preview;

import com.zalviren.carbon.dagger.controller.home.events.search.SearchModule;
import com.zalviren.carbon.dagger.controller.home.events.search.SearchSubComponent;
import com.zalviren.carbon.view.home.pages.events.list.community.CommunityListFragment;

import dagger.Subcomponent;

@Subcomponent(modules = EventsModule.class)
public interface EventsSubComponent {

    SearchSubComponent createSearchSubComponent(SearchModule searchModule);

    void inject(CommunityListFragment communityListFragment);
}
