/*
 * Fills GroupChatToolbarFragment's injected fields from GroupChatModule and the parent graph.
 */
package com.zalviren.carbon.dagger.controller.home.events.groupchat;

import com.zalviren.carbon.view.event.groupchat.GroupChatToolbarFragment;

import dagger.Subcomponent;

@Subcomponent(modules = GroupChatModule.class)
public interface GroupChatSubComponent {

    void inject(GroupChatToolbarFragment groupChatToolbarFragment);
}
