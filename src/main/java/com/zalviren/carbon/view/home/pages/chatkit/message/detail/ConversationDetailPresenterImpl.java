/*
 * Loads a chat conversation from Firestore, hands it to the detail view, reads its muted flag from
 * a local Realm store and resolves its members into Connection objects for the participant list.
 * executeConversationDetail runs that chain once and registers a snapshot listener. Each later
 * remote change to the document goes through executeUpdate, which debounces and reruns the same
 * chain without registering again. addParticipantsToConversation writes new members, reruns the
 * chain and then records telemetry. The mute lookup reads the Realm instance that attachView opens
 * and detachView closes, and detachView also removes the snapshot listener.
 */
package com.zalviren.carbon.view.home.pages.chatkit.message.detail;

import androidx.annotation.Nullable;

import com.zalviren.carbon.model.chatkit.ChatUser;
import com.zalviren.carbon.model.chatkit.Conversation;
import com.zalviren.carbon.model.entity.Connection;
import com.zalviren.carbon.model.realm.MutedConversation;
import com.zalviren.carbon.provider.helper.ConnectionHelper;
import com.zalviren.carbon.provider.helper.FirestoreHelper;
import com.zalviren.carbon.provider.manager.firestore.FirestoreInteractor;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener;
import com.zalviren.carbon.provider.network.interactor.connection.ConnectionInteractor;
import com.zalviren.carbon.provider.network.interactor.user.UserInteractor;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.util.Executors;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.utils.TextUtilsFrame;
import com.drarerex.frame.provider.widget.FrameSingleObserver;
import com.drarerex.frame.provider.widget.WorkerDisposableSingleObserver;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentPresenterImpl;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Function;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class ConversationDetailPresenterImpl extends BaseToolbarFragmentPresenterImpl<ConversationDetailView> implements ConversationDetailPresenter {

    private final FirestoreInteractor firestoreInteractor;
    private final ConnectionInteractor connectionInteractor;
    private final UserInteractor userInteractor;
    private final CarbonTelemetryListener telemetry;

    /**
     * Opened in attachView and closed in detachView. fetchConversationIsMuted queries it, so the
     * mute lookup depends on it being open.
     */
    private Realm realm;
    /**
     * Null means no snapshot listener is active. It is set by addConversationListener and reset by
     * removeListener, so at most one registration is held at a time.
     */
    private ListenerRegistration listenerRegistrationConversation;

    public ConversationDetailPresenterImpl(FirestoreInteractor firestoreInteractor, ConnectionInteractor connectionInteractor, UserInteractor userInteractor, CarbonTelemetryListener telemetry) {
        this.firestoreInteractor = firestoreInteractor;
        this.connectionInteractor = connectionInteractor;
        this.userInteractor = userInteractor;
        this.telemetry = telemetry;
    }

    /**
     * The synchronized null check keeps repeated calls from stacking listeners. While a
     * registration exists, a call with a different conversationId is ignored.
     */
    private synchronized void addConversationListener(String conversationId) {
        if (listenerRegistrationConversation == null) {
            listenerRegistrationConversation = firestoreInteractor
                    .getConversationDocumentRef(conversationId)
                    .addSnapshotListener(Executors.DEFAULT_CALLBACK_EXECUTOR, new EventListener<DocumentSnapshot>() {
                        @Override
                        public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {
                            Logger.d(TAG, "onEvent() called with: documentSnapshot = [" + documentSnapshot + "], e = [" + e + "]");
                            // Listener errors are only logged. The registration stays in place and
                            // the view keeps whatever it last showed.
                            if (e != null) {
                                Logger.e(TAG, "onEvent: ", e);
                                return;
                            }

                            // A missing document, or a snapshot that FirestoreHelper cannot turn
                            // into a Conversation, triggers no refresh.
                            if (documentSnapshot != null && documentSnapshot.exists()) {
                                Conversation updatedConversation = FirestoreHelper.toObject(Conversation.class, documentSnapshot);
                                if (updatedConversation != null) {
                                    executeUpdate(updatedConversation);
                                }
                            }
                        }
                    });

        }
    }

    /**
     * On subscription this pushes the conversation to the view, optionally attaches the snapshot
     * listener, emits the muted flag to the view and finally resolves the participant list. A
     * failure in the mute lookup or the participant fetch fails the returned Single, and no
     * participant list is produced.
     */
    private Single<ArrayList<Connection>> conversationDetailTask(final Conversation conversation, final boolean shouldAddListener) {
        return Single
                .create(new SingleOnSubscribe<Conversation>() {
                    @Override
                    public void subscribe(SingleEmitter<Conversation> emitter) throws Exception {
                        view.setConversation(conversation);

                        if (shouldAddListener) {
                            addConversationListener(conversation.getId());
                        }

                        emitter.onSuccess(conversation);
                    }
                })
                .flatMap(new Function<Conversation, SingleSource<ArrayList<Connection>>>() {
                    @Override
                    public SingleSource<ArrayList<Connection>> apply(Conversation emittedConversation) throws Exception {
                        // Uses the captured conversation rather than emittedConversation. Both are
                        // the same object, because the create block emits what it captured.
                        return fetchConversationIsMuted(conversation)
                                .flatMapCompletable(new Function<Boolean, CompletableSource>() {
                                    @Override
                                    public CompletableSource apply(Boolean isMuted) throws Exception {
                                        // flatMapCompletable followed by andThen makes the
                                        // participant fetch start only after the mute flag has
                                        // reached the view.
                                        view.updateConversationMute(isMuted);

                                        return Completable.complete();
                                    }
                                })
                                .andThen(fetchParticipantList(conversation));
                    }
                });
    }

    /**
     * Conversations with an empty id are dropped. Each call clears the pending update before
     * adding a new one, so a burst of snapshots collapses. For example, snapshots at 0, 300 and
     * 600 ms leave only the one from 600 ms, and it proceeds at 1350 ms through
     * prepareConversation and the detail chain.
     */
    private synchronized void executeUpdate(Conversation conversation) {
        if (TextUtilsFrame.isNotEmpty(conversation.getId())) {
            clearUpdateItemDisposable();

            // short delay so rapid snapshot updates collapse into one refresh
            addUpdateItemDisposable(Completable
                    .timer(750L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                    .andThen(firestoreInteractor.prepareConversation(conversation))
                    .flatMap(new Function<Conversation, SingleSource<ArrayList<Connection>>>() {
                        @Override
                        public SingleSource<ArrayList<Connection>> apply(Conversation conversation) throws Exception {
                            // Passes false because the listener that triggers this path is already
                            // registered.
                            return conversationDetailTask(conversation, false);
                        }
                    })
                    .subscribeWith(new FrameSingleObserver<ArrayList<Connection>>() {
                        @Override
                        public void onSuccess(ArrayList<Connection> participantList) {
                            super.onSuccess(participantList);

                            view.fillParticipantList(participantList);
                        }
                    }));
        }
    }

    /**
     * Muted means a MutedConversation row with this conversation's id exists in Realm; no row
     * gives false. The query runs at subscription time, not when the Single is built.
     */
    private Single<Boolean> fetchConversationIsMuted(Conversation conversation) {
        return Single
                .create(new SingleOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(SingleEmitter<Boolean> emitter) throws Exception {
                        MutedConversation mutedConversation = realm
                                .where(MutedConversation.class)
                                .equalTo("id", conversation.getId())
                                .findFirst();

                        emitter.onSuccess(mutedConversation != null);
                    }
                });
    }

    /**
     * Collects member ids in member order, keeping duplicates, and lets
     * ConnectionHelper.fetchUnknownUserListAsync turn them into Connections. A conversation with
     * no members passes on an empty id list.
     */
    private Single<ArrayList<Connection>> fetchParticipantList(Conversation conversation) {
        Logger.d(TAG, "fetchParticipantList() called with: conversation = [" + conversation + "]");

        return Single
                .create(new SingleOnSubscribe<ArrayList<String>>() {
                    @Override
                    public void subscribe(SingleEmitter<ArrayList<String>> emitter) throws Exception {
                        ArrayList<String> userIds = new ArrayList<>();

                        for (ChatUser chatUser : conversation.getMembers()) {
                            userIds.add(chatUser.getId());
                        }

                        emitter.onSuccess(userIds);
                    }
                })
                .flatMap(new Function<ArrayList<String>, SingleSource<ArrayList<Connection>>>() {
                    @Override
                    public SingleSource<ArrayList<Connection>> apply(ArrayList<String> userIds) throws Exception {
                        return ConnectionHelper.fetchUnknownUserListAsync(firestoreInteractor, userIds);
                    }
                });
    }

    /**
     * Safe to call repeatedly. Resetting the field to null lets a later addConversationListener
     * register again.
     */
    private void removeListener() {
        Logger.d(TAG, "removeListener() called");

        if (listenerRegistrationConversation != null) {
            listenerRegistrationConversation.remove();
            listenerRegistrationConversation = null;
        }
    }

    /**
     * Sends the current member ids together with the new participant ids to Firestore, then reruns
     * the detail chain on the returned conversation without adding a listener. Telemetry is
     * recorded only after the participant list resolves, so a failed fetch records nothing.
     */
    @Override
    public void addParticipantsToConversation(final Conversation conversation, final String[] participantIds) {
        Logger.d(TAG, "addParticipantsToConversation() called with: conversationId = [" + conversation.getId() + "], participantIds = [" + Arrays.toString(participantIds) + "]");

        addDisposable(firestoreInteractor
                .addParticipantListToConversation(conversation.getId(), conversation.getMemberIds(), participantIds)
                .flatMap(new Function<Conversation, SingleSource<ArrayList<Connection>>>() {
                    @Override
                    public SingleSource<ArrayList<Connection>> apply(final Conversation target) throws Exception {
                        return conversationDetailTask(target, false)
                                .flatMap(new Function<ArrayList<Connection>, SingleSource<ArrayList<Connection>>>() {
                                    @Override
                                    public SingleSource<ArrayList<Connection>> apply(ArrayList<Connection> participantList) throws Exception {
                                        telemetry.trackConversationUserAdd(target, participantIds);

                                        return Single.just(participantList);
                                    }
                                });
                    }
                })
                .subscribeWith(new WorkerDisposableSingleObserver<ArrayList<Connection>>(view, true) {
                    @Override
                    public void onSuccess(ArrayList<Connection> participantList) {
                        super.onSuccess(participantList);

                        view.fillParticipantList(participantList);
                    }
                }));
    }

    @Override
    public void detachView(boolean finishing) {
        // The listener is removed and the Realm closed before the base detach runs.
        removeListener();

        RealmInteractorImpl.closeRealmInstance(realm);

        super.detachView(finishing);
    }

    @Override
    public void executeConversationDetail(String conversationId) {
        addDisposable(firestoreInteractor
                .getConversation(conversationId)
                .flatMap(new Function<Conversation, SingleSource<ArrayList<Connection>>>() {
                    @Override
                    public SingleSource<ArrayList<Connection>> apply(Conversation conversation) throws Exception {
                        return conversationDetailTask(conversation, true);
                    }
                })
                .subscribeWith(new WorkerDisposableSingleObserver<ArrayList<Connection>>(view, true) {
                    @Override
                    public void onSuccess(ArrayList<Connection> participantList) {
                        super.onSuccess(participantList);

                        view.fillParticipantList(participantList);
                    }
                }));
    }

    @Override
    public void updateMuteStatus(String conversationId, boolean isMuted) {
        // Only reflects the flag in the view. Nothing is written to Realm or Firestore here.
        view.updateConversationMute(isMuted);
    }

    @Override
    public void attachView(ConversationDetailView view, CompositeDisposable disposable) {
        // Opened before delegating to the base attach, so the instance exists by the time the base
        // class has the view.
        realm = Realm.getDefaultInstance();

        super.attachView(view, disposable);
    }
}
