package com.zalviren.carbon.dagger.controller.home.events.landing;

import com.zalviren.carbon.dagger.controller.home.events.followus.FollowUsListModule;
import com.zalviren.carbon.dagger.controller.home.events.followus.FollowUsListSubComponent;
import com.zalviren.carbon.dagger.controller.home.events.groupchat.GroupChatModule;
import com.zalviren.carbon.dagger.controller.home.events.groupchat.GroupChatSubComponent;
import com.zalviren.carbon.view.home.pages.events.followus.FollowUsToolbarFragment;

import dagger.Subcomponent;

@Subcomponent(modules = EventLandingModule.class)
public interface EventLandingSubComponent {

    GroupChatSubComponent createGroupChatSubComponent(GroupChatModule groupChatModule);

    FollowUsListSubComponent createFollowUsListSubComponent(FollowUsListModule followUsListModule);

    void inject(FollowUsToolbarFragment followUsToolbarFragment);
}
