/*
 * Shows the user's conversations in a list and opens a conversation's messages in an inner
 * container stacked above it. Injection comes from a chat graph cached in static fields and tied
 * to the home graph that made it. Once the view exists, onViewCreated sets up the adapter and
 * starts the presenter's live list, which comes back through fillConversationList. Row taps and
 * presenter requests both end in openMessages, and a long press asks before deleting.
 */
package com.zalviren.carbon.view.home.pages.chatkit.conversation;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalviren.carbon.R;
import com.zalviren.carbon.dagger.controller.home.HomeControllerComponent;
import com.zalviren.carbon.dagger.controller.home.chat.ChatModule;
import com.zalviren.carbon.dagger.controller.home.chat.ChatSubComponent;
import com.zalviren.carbon.model.chatkit.Conversation;
import com.zalviren.carbon.view.home.HomeActivity;
import com.zalviren.carbon.view.home.pages.chatkit.conversation.adapter.ConversationListAdapter;
import com.zalviren.carbon.view.home.pages.chatkit.message.MessageListToolbarFragment;
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter;
import com.drarerex.frame.provider.builder.AlertDialogBuilder;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragment;

import java.util.ArrayList;

import javax.inject.Inject;

/**
 * Home's conversations tab: the user's conversations, newest first, with their unread counts. A
 * row opens its messages over the list; a long press offers to delete the conversation.
 */
public class ConversationListToolbarFragment extends BaseToolbarFragment<ConversationListView, ConversationListPresenter> implements ConversationListView {

    /**
     * Static, so every instance and every caller of getChatSubComponent share one chat graph; the
     * parent field records which home graph made it.
     */
    private static ChatSubComponent chatSubComponent;
    private static HomeControllerComponent chatSubComponentParent;

    @Inject
    protected ConversationListPresenter presenter;

    private ConversationListAdapter conversationListAdapter;

    /**
     * The chat graph of the current home graph, made on first use.
     */
    public static synchronized ChatSubComponent getChatSubComponent() {
        HomeControllerComponent homeControllerComponent = HomeActivity.getHomeControllerComponent();
        // A different home graph makes the cached chat graph stale, so it is rebuilt on the new
        // parent. Example: C1 was made on G1; after Home finishes and G2 is built, the next call
        // sees G2 != G1 and makes C2.
        if (chatSubComponent == null || chatSubComponentParent != homeControllerComponent) {
            chatSubComponent = homeControllerComponent.createChatSubComponent(new ChatModule());
            chatSubComponentParent = homeControllerComponent;
        }
        return chatSubComponent;
    }

    @Override
    protected void initDagger() {
        super.initDagger();
        // Injects presenter before initPresenter returns it.
        getChatSubComponent().inject(this);
    }

    @Override
    protected int initLayoutId() {
        return R.layout.fragment_conversation_list;
    }

    @Override
    protected ConversationListPresenter initPresenter() {
        return presenter;
    }

    @Override
    protected ConversationListView initBaseView() {
        return this;
    }

    @Override
    protected String initToolbarTitle() {
        return getString(R.string.conversation_list_title);
    }

    @Override
    protected int initNavigationIconRes() {
        // 0 names no icon resource.
        return 0;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A tap opens the row's conversation in normal mode; a long press goes to confirmDelete.
        conversationListAdapter = new ConversationListAdapter(new BaseRecyclerAdapter.ItemClickListener<Conversation>() {
            @Override
            public void onItemClicked(Conversation conversation) {
                openMessages(conversation.getId());
            }
        }, this::confirmDelete);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerConversations);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(conversationListAdapter);

        // Started only after the adapter is set, because fillConversationList swaps items into
        // that adapter.
        presenter.executeConversationList();
    }

    private void confirmDelete(Conversation conversation) {
        getDialogManager().showDialog(new AlertDialogBuilder()
                .title(conversation.getName())
                .message(R.string.conversation_delete_question)
                .positiveText(R.string.conversation_delete)
                .clickListener((dialog, which) -> {
                    // Only the positive button deletes; any other button leaves the conversation.
                    if (which == android.content.DialogInterface.BUTTON_POSITIVE) {
                        presenter.deleteConversation(conversation);
                    }
                }));
    }

    @Override
    public void fillConversationList(ArrayList<Conversation> conversationList) {
        conversationListAdapter.swapItems(conversationList);
        // The empty label is visible exactly when the list has no rows.
        requireView().findViewById(R.id.textConversationsEmpty).setVisibility(conversationList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void openMessages(String conversationId) {
        openMessages(conversationId, false);
    }

    @Override
    public void openMessages(String conversationId, boolean isForMeeting) {
        // Skipped while the fragment has no view, since the presenter's requests can arrive at
        // such times; the messages screen is added over the list in frameConversationOuter.
        if (getView() != null) {
            addFragment(R.id.frameConversationOuter, new MessageListToolbarFragment.Builder()
                    .conversationId(conversationId)
                    .isForMeeting(isForMeeting)
                    .parentBaseContainerId(R.id.frameConversationOuter)
                    .build());
        }
    }

    public static class Builder extends CoreBuilder<Builder, ConversationListToolbarFragment> {
        @Override
        protected Class<ConversationListToolbarFragment> initClass() {
            return ConversationListToolbarFragment.class;
        }
    }
}
