/*
 * Shows and edits one conversation's settings, keyed by the id in its arguments. onViewCreated
 * asks the presenter for the details, and the presenter answers through setConversation,
 * updateConversationMute and fillParticipantList. The mute switch writes the choice to Realm and
 * then to the presenter, but only after updateConversationMute has attached its listener. Adding
 * people fetches the accepted connections, offers those who are not yet members in a multi-choice
 * dialog and sends the ticked ids to the presenter.
 */
package com.zalviren.carbon.view.home.pages.chatkit.message.detail;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.chatkit.Conversation;
import com.zalviren.carbon.model.entity.AttendeeItem;
import com.zalviren.carbon.model.entity.Connection;
import com.zalviren.carbon.model.realm.MutedConversation;
import com.zalviren.carbon.provider.network.interactor.connection.ConnectionInteractor;
import com.zalviren.carbon.view.home.HomeActivity;
import com.zalviren.carbon.view.home.pages.chatkit.conversation.ConversationListToolbarFragment;
import com.zalviren.carbon.view.home.pages.chatkit.message.detail.members.MemberListFragment;
import com.drarerex.frame.provider.widget.FrameSingleObserver;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.realm.Realm;
import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * A conversation's details: the mute switch, its participants and adding the user's connections
 * to it.
 */
public class ConversationDetailToolbarFragment extends BaseToolbarFragment<ConversationDetailView, ConversationDetailPresenter> implements ConversationDetailView {

    private static final String ARG_CONVERSATION_ID = "conversation_id";

    @Inject
    protected ConversationDetailPresenter presenter;

    /**
     * Set by the presenter; showParticipantChoice does nothing while it is null.
     */
    private Conversation conversation;
    /**
     * Its listener is attached only in updateConversationMute, so toggles before the first
     * presenter callback change nothing.
     */
    private CompoundButton switchMute;

    @Override
    protected void initDagger() {
        super.initDagger();
        ConversationListToolbarFragment.getChatSubComponent().inject(this);
    }

    @Override
    protected int initLayoutId() {
        return R.layout.fragment_conversation_detail;
    }

    @Override
    protected ConversationDetailPresenter initPresenter() {
        return presenter;
    }

    @Override
    protected ConversationDetailView initBaseView() {
        return this;
    }

    @Override
    protected String initToolbarTitle() {
        return getString(R.string.conversation_detail_title);
    }

    @Override
    protected int initNavigationIconRes() {
        return R.drawable.ic_arrow_back;
    }

    @Override
    public void onNavigationClick() {
        removeSelf();
    }

    private String getConversationId() {
        return requireArguments().getString(ARG_CONVERSATION_ID);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        switchMute = view.findViewById(R.id.switchConversationMute);
        view.findViewById(R.id.btnAddParticipants).setOnClickListener(v -> chooseParticipants());
        presenter.executeConversationDetail(getConversationId());
    }

    /**
     * Runs on each user toggle: the local row changes first, then the presenter is told.
     */
    private final CompoundButton.OnCheckedChangeListener muteListener = (button, isMuted) -> {
        // a muted conversation is a row of its id
        try (Realm realm = Realm.getDefaultInstance()) {
            // try-with-resources closes the Realm; executeTransaction commits the write, or rolls
            // it back if it throws.
            realm.executeTransaction(transaction -> {
                MutedConversation muted = transaction.where(MutedConversation.class).equalTo("id", getConversationId()).findFirst();
                if (isMuted) {
                    // copyToRealmOrUpdate overwrites a row with the same primary key, so muting an
                    // already muted conversation leaves one row.
                    transaction.copyToRealmOrUpdate(new MutedConversation(getConversationId()));
                } else if (muted != null) {
                    RealmObject.deleteFromRealm(muted);
                }
            });
        }
        presenter.updateMuteStatus(getConversationId(), isMuted);
    };

    /**
     * The user's connections who are not in the conversation yet, to pick from.
     */
    private void chooseParticipants() {
        // The list arrives asynchronously, and observeOn moves it to the main thread for the
        // dialog.
        ConnectionInteractor connectionInteractor = HomeActivity.getHomeControllerComponent().connectionInteractor();
        connectionInteractor.getWholeAcceptedConnectionList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new FrameSingleObserver<List<Connection>>() {
                    @Override
                    public void onSuccess(List<Connection> connections) {
                        super.onSuccess(connections);
                        showParticipantChoice(connections);
                    }
                });
    }

    private void showParticipantChoice(List<Connection> connections) {
        // The reply can arrive after the fragment is detached or before the presenter has set the
        // conversation, so both are checked before any dialog is built.
        if (conversation == null || !isAdded()) {
            return;
        }
        List<Connection> candidates = new ArrayList<>();
        for (Connection connection : connections) {
            // Keeps connections whose user id is not among the member ids: with members 1 and 2
            // and connections to 2 and 3, only 3 is offered.
            if (!conversation.getMemberIds().contains(connection.getUser().getId())) {
                candidates.add(connection);
            }
        }
        // When every connection is already a member, an info dialog shows instead of the picker.
        if (candidates.isEmpty()) {
            showInfoDialog(R.string.conversation_no_connection_to_add);
            return;
        }
        String[] names = new String[candidates.size()];
        // Starts all false; the multi-choice listener updates it in place and the positive button
        // reads it, because names, checked and candidates share the same indexes.
        boolean[] checked = new boolean[candidates.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = candidates.get(i).getUser().getFullName();
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.conversation_add_participants)
                .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(R.string.conversation_add_participants, (dialog, which) -> {
                    List<String> ids = new ArrayList<>();
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) {
                            // Ids are sent as strings.
                            ids.add(String.valueOf(candidates.get(i).getUser().getId()));
                        }
                    }
                    // Pressing add with nothing ticked sends nothing.
                    if (!ids.isEmpty()) {
                        presenter.addParticipantsToConversation(conversation, ids.toArray(new String[0]));
                    }
                })
                .show();
    }

    @Override
    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    @Override
    public void updateConversationMute(boolean isMuted) {
        // setChecked fires the listener, so it is removed first; otherwise showing the stored
        // state would write it back to Realm and to the presenter.
        switchMute.setOnCheckedChangeListener(null);
        switchMute.setChecked(isMuted);
        switchMute.setOnCheckedChangeListener(muteListener);
    }

    @Override
    public void fillParticipantList(ArrayList<Connection> participantList) {
        // The copy into a list of AttendeeItem compiles because Connection is an AttendeeItem.
        replaceFragment(R.id.frameConversationMembers, new MemberListFragment.Builder()
                .attendeeList(new ArrayList<AttendeeItem>(participantList))
                .chatSubComponent(ConversationListToolbarFragment.getChatSubComponent())
                .build());
    }

    /**
     * Holds the id in a field and writes it into the fragment's arguments in build; a Builder
     * without conversationId stores null.
     */
    public static class Builder extends CoreBuilder<Builder, ConversationDetailToolbarFragment> {
        private String conversationId;

        public Builder conversationId(String conversationId) {
            this.conversationId = conversationId;
            return this;
        }

        @Override
        protected Class<ConversationDetailToolbarFragment> initClass() {
            return ConversationDetailToolbarFragment.class;
        }

        @Override
        public ConversationDetailToolbarFragment build() {
            ConversationDetailToolbarFragment fragment = super.build();
            fragment.requireArguments().putString(ARG_CONVERSATION_ID, conversationId);
            return fragment;
        }
    }
}
