/*
 * Operations the conversation detail screen asks for: load a conversation by id, change its mute
 * status, add participants by id, and attach or detach the view, with attach taking a
 * CompositeDisposable and detach a finishing flag.
 */
package com.zalviren.carbon.view.home.pages.chatkit.message.detail;

import com.zalviren.carbon.model.chatkit.Conversation;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentPresenter;

import io.reactivex.disposables.CompositeDisposable;

public interface ConversationDetailPresenter extends BaseToolbarFragmentPresenter<ConversationDetailView> {

    void addParticipantsToConversation(Conversation conversation, String[] participantIds);

    void detachView(boolean finishing);

    void executeConversationDetail(String conversationId);

    void updateMuteStatus(String conversationId, boolean isMuted);

    void attachView(ConversationDetailView view, CompositeDisposable disposable);
}
