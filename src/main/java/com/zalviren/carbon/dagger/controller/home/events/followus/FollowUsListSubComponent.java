/*
 * Fills FollowUsListFragment's injected fields from FollowUsListModule and the parent graph.
 */
package com.zalviren.carbon.dagger.controller.home.events.followus;

import com.zalviren.carbon.view.home.pages.events.followus.FollowUsListFragment;

import dagger.Subcomponent;

@Subcomponent(modules = FollowUsListModule.class)
public interface FollowUsListSubComponent {

    void inject(FollowUsListFragment followUsListFragment);
}
