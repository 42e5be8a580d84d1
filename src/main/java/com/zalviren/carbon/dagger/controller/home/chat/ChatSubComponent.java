package com.zalviren.carbon.dagger.controller.home.chat;

import com.zalviren.carbon.view.home.pages.chatkit.message.detail.members.MemberListFragment;

import dagger.Subcomponent;

@Subcomponent(modules = ChatModule.class)
public interface ChatSubComponent {

    void inject(MemberListFragment memberListFragment);
}
