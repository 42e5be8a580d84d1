/*
 * Keeps the conversations list in step with Firestore. executeConversationList registers one
 * snapshot listener on the user's conversations, and each snapshot reloads the whole list. Every
 * row gets its display name and unread count before the list reaches the view on the main thread.
 * openConversationWith finds or creates a conversation with one participant and opens it, and bus
 * events can ask for either kind of opening. The listener registration is set once per attachment
 * and removed in detachView, after which a new registration can be made.
 */
package com.zalviren.carbon.view.home.pages.chatkit.conversation;

import com.zalviren.carbon.model.chatkit.Conversation;
import com.zalviren.carbon.model.chatkit.Message;
import com.zalviren.carbon.model.event.OpenConversationForIdEvent;
import com.zalviren.carbon.model.event.OpenConversationForParticipantIdEvent;
import com.zalviren.carbon.provider.helper.ChatHelper;
import com.zalviren.carbon.provider.manager.firestore.FirestoreInteractor;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener;
import com.google.common.eventbus.Subscribe;
import com.google.firebase.firestore.ListenerRegistration;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.widget.FrameSingleObserver;
import com.drarerex.frame.provider.widget.WorkerDisposableSingleObserver;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentPresenterImpl;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConversationListPresenterImpl extends BaseToolbarFragmentPresenterImpl<ConversationListView> implements ConversationListPresenter {

    private final FirestoreInteractor firestoreInteractor;
    private final CarbonTelemetryListener telemetry;

    /**
     * Non-null while the listener is registered; it guards executeConversationList against
     * registering twice.
     */
    private ListenerRegistration listenerRegistrationConversations;

    public ConversationListPresenterImpl(FirestoreInteractor firestoreInteractor, CarbonTelemetryListener telemetry) {
        this.firestoreInteractor = firestoreInteractor;
        this.telemetry = telemetry;
    }

    /**
     * The messages of the conversation that others sent after the user last read it.
     */
    public static Single<Integer> countUnread(FirestoreInteractor firestoreInteractor, Conversation conversation, long myId) {
        // Reads the user's read time, then loads messages with that time in the lower-bound place
        // (where loadMessageList passes minCreatedAt) and Integer.MAX_VALUE as the count. It
        // counts those from other senders. Example: three later messages from 9, 9 and myId 7 give
        // 2.
        return firestoreInteractor.getConversationReadTime(conversation)
                .flatMap(readTime -> firestoreInteractor.getMessageList(conversation.getId(), Long.MAX_VALUE, readTime, Integer.MAX_VALUE))
                .map(messages -> {
                    int unread = 0;
                    for (Message message : messages) {
                        if (message.getSenderId() != myId) {
                            unread++;
                        }
                    }
                    return unread;
                });
    }

    /**
     * Combines the name and the unread count with zip and writes both onto the same Conversation
     * it returns; if either fails, the row fails, and so does the whole list load.
     */
    private Single<Conversation> prepareRow(Conversation conversation) {
        return Single.zip(ChatHelper.getConversationNameAsync(conversation),
                countUnread(firestoreInteractor, conversation, SessionManager.getCurrentUser().getId()),
                (name, unread) -> {
                    conversation.setName(name);
                    conversation.setUnreadCount(unread);
                    return conversation;
                });
    }

    private void loadConversationList() {
        // The previous load is cleared before the new one is added, so successive snapshots keep
        // one load in the update slot.
        clearUpdateItemDisposable();
        addUpdateItemDisposable(firestoreInteractor.getConversationList()
                .flatMap(conversations -> {
                    List<Single<Conversation>> rows = new ArrayList<>();
                    for (Conversation conversation : conversations) {
                        rows.add(prepareRow(conversation));
                    }
                    // concat runs the rows one after another and toList keeps their order, so rows
                    // appear in the order getConversationList returned them.
                    return Single.concat(rows).toList();
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new FrameSingleObserver<List<Conversation>>() {
                    @Override
                    public void onSuccess(List<Conversation> conversations) {
                        super.onSuccess(conversations);
                        // The view takes an ArrayList, so the result is copied into one.
                        view.fillConversationList(new ArrayList<>(conversations));
                    }
                }));
    }

    /**
     * Each change to one of the user's conversations (a new message moves its update time) loads
     * the list again.
     */
    @Override
    public synchronized void executeConversationList() {
        // Registers at most once while a registration is held, so repeated calls, such as one from
        // each onViewCreated, do nothing; synchronized stops two callers from both seeing null.
        if (listenerRegistrationConversations == null) {
            // Matches the conversations whose member_ids array holds the current user's id.
            listenerRegistrationConversations = firestoreInteractor.getConversationsCollectionRef()
                    .whereArrayContains("member_ids", SessionManager.getCurrentUser().getId())
                    .addSnapshotListener((snapshots, e) -> {
                        // A listener error is only logged, and the list stays as last shown.
                        if (e != null) {
                            Logger.e(TAG, "onEvent: ", e);
                        } else {
                            // The snapshot's contents are not read; the list is rebuilt in full
                            // through getConversationList.
                            loadConversationList();
                        }
                    });
        }
    }

    @Override
    public void openConversationWith(long participantId) {
        openConversationWith(participantId, false);
    }

    @Override
    public void openConversationWith(long participantId, boolean isForMeeting) {
        // The search lists the other participant alone. An empty result creates the conversation
        // and records a conversation start; otherwise the first match, found.get(0), is opened.
        List<Long> participants = Collections.singletonList(participantId);
        addDisposable(firestoreInteractor.checkConversationExistsWithParticipants(participants)
                .flatMap(found -> found.isEmpty()
                        ? firestoreInteractor.createConversation(participants)
                        .doOnSuccess(telemetry::trackConversationStart)
                        : Single.just(found.get(0)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new WorkerDisposableSingleObserver<Conversation>(view, true) {
                    @Override
                    public void onSuccess(Conversation conversation) {
                        super.onSuccess(conversation);
                        // Runs on the main thread because of the observeOn above.
                        view.openMessages(conversation.getId(), isForMeeting);
                    }
                }));
    }

    @Override
    public void deleteConversation(Conversation conversation) {
        // Telemetry is recorded only after the delete completes; toSingleDefault turns the
        // Completable into a Single for the shared observer type.
        addDisposable(firestoreInteractor.deleteConversation(conversation.getId())
                .doOnComplete(() -> telemetry.trackConversationDelete(conversation))
                .toSingleDefault(conversation)
                .subscribeWith(new WorkerDisposableSingleObserver<Conversation>(view, true) {
                }));
    }

    // events may come on any thread; the screen changes on the main one

    @Subscribe
    protected void handleOpenConversationForIdEvent(OpenConversationForIdEvent openConversationForIdEvent) {
        AndroidSchedulers.mainThread().scheduleDirect(() -> view.openMessages(openConversationForIdEvent.getConversationId()));
    }

    @Subscribe
    protected void handleOpenConversationForParticipantIdEvent(OpenConversationForParticipantIdEvent openConversationForParticipantIdEvent) {
        // Goes through the same find-or-create path as a direct call and keeps the event's meeting
        // flag.
        AndroidSchedulers.mainThread().scheduleDirect(() -> openConversationWith(openConversationForParticipantIdEvent.getParticipantId(),
                openConversationForParticipantIdEvent.isForMeeting()));
    }

    @Override
    public void detachView(boolean retainInstance) {
        // Removing the listener stops snapshots from reloading into a detached view; nulling the
        // field lets executeConversationList register again on the next attach.
        if (listenerRegistrationConversations != null) {
            listenerRegistrationConversations.remove();
            listenerRegistrationConversations = null;
        }
        super.detachView(retainInstance);
    }
}
