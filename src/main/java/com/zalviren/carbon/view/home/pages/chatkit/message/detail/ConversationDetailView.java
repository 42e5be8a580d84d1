/*
 * Declares the callbacks a conversation detail screen's view receives: the conversation itself,
 * its mute state, and the list of participant connections to show.
 */
package com.zalviren.carbon.view.home.pages.chatkit.message.detail;

import com.zalviren.carbon.model.chatkit.Conversation;
import com.zalviren.carbon.model.entity.Connection;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentView;

import java.util.ArrayList;

public interface ConversationDetailView extends BaseToolbarFragmentView {

    void setConversation(Conversation conversation);

    void updateConversationMute(boolean isMuted);

    void fillParticipantList(ArrayList<Connection> participantList);
}
