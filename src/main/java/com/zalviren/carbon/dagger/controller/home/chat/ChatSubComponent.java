/*
 * Injects the four chat fragments with ChatModule's presenters. A new instance comes from each
 * createChatSubComponent call on HomeControllerComponent, with a ChatModule supplied by the
 * caller.
 */
package com.zalviren.carbon.dagger.controller.home.chat;

import com.zalviren.carbon.view.home.pages.chatkit.conversation.ConversationListToolbarFragment;
import com.zalviren.carbon.view.home.pages.chatkit.message.MessageListToolbarFragment;
import com.zalviren.carbon.view.home.pages.chatkit.message.detail.ConversationDetailToolbarFragment;
import com.zalviren.carbon.view.home.pages.chatkit.message.detail.members.MemberListFragment;

import dagger.Subcomponent;

@Subcomponent(modules = ChatModule.class)
public interface ChatSubComponent {

    void inject(MemberListFragment memberListFragment);

    void inject(ConversationListToolbarFragment conversationListToolbarFragment);

    void inject(MessageListToolbarFragment messageListToolbarFragment);

    void inject(ConversationDetailToolbarFragment conversationDetailToolbarFragment);
}
