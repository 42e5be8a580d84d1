/*
 * Drives one conversation's message screen from Firestore. executeMessageList loads the
 * conversation, gives it and its name to the view and stores it, and only then starts two
 * listeners. The messages listener reloads the newest page on each snapshot and marks the
 * conversation read. The conversation-document listener reports others' typing marks. The text,
 * attachment, call and meeting senders return early, or report false, while no conversation is
 * stored. Calls and meetings are sent as text messages whose extra fields are written after
 * creation, and detachView removes both listeners.
 */
package com.zalviren.carbon.view.home.pages.chatkit.message;

import android.net.Uri;

import com.zalviren.carbon.R;

import com.zalviren.carbon.model.chatkit.Conversation;
import com.zalviren.carbon.model.chatkit.Message;
import com.zalviren.carbon.model.chatkit.entity.Image;
import com.zalviren.carbon.provider.helper.ChatHelper;
import com.zalviren.carbon.provider.helper.FirestoreHelper;
import com.zalviren.carbon.provider.manager.firebase.storage.FirebaseStorageInteractor;
import com.zalviren.carbon.provider.manager.firestore.FirestoreInteractor;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener;
import com.zalviren.carbon.provider.network.interactor.meeting.MeetingInteractor;
import com.zalviren.carbon.provider.network.interactor.videochat.VideoChatInteractor;
import com.zalviren.carbon.model.entity.Meeting;
import com.zalviren.carbon.provider.helper.MeetingHelper;
import com.drarerex.frame.provider.helper.ResourceHelper;
import com.drarerex.frame.provider.helper.SnackbarHelper;
import com.drarerex.frame.provider.widget.WorkerDisposableCompletableObserver;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.ListenerRegistration;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.widget.FrameSingleObserver;
import com.drarerex.frame.provider.widget.WorkerDisposableSingleObserver;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentPresenterImpl;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageListPresenterImpl extends BaseToolbarFragmentPresenterImpl<MessageListView> implements MessageListPresenter {

    /** The type of a message that carries a meeting. */
    static final int TYPE_MEETING = 4;

    /** A typing mark older than this (ms) no longer counts. */
    static final long TYPING_TIMEOUT = 10_000L;

    private final FirestoreInteractor firestoreInteractor;
    private final FirebaseStorageInteractor storageInteractor;
    private final CarbonTelemetryListener telemetry;
    private final VideoChatInteractor videoChatInteractor;
    private final MeetingInteractor meetingInteractor;

    /**
     * Set only when executeMessageList succeeds, so it is null until then.
     */
    private Conversation conversation;
    /**
     * The lower bound on created time for every page load, fixed by each executeMessageList.
     */
    private long minCreatedAt;
    /**
     * Grows by MESSAGE_PER_PAGE with each loadMore and is only changed there, so every later
     * reload fetches the larger page.
     */
    private int limit = FirestoreHelper.MESSAGE_PER_PAGE;
    /**
     * Both registrations are held so that removeListeners can unregister them.
     */
    private ListenerRegistration listenerRegistrationMessages;
    private ListenerRegistration listenerRegistrationConversation;

    public MessageListPresenterImpl(FirestoreInteractor firestoreInteractor, FirebaseStorageInteractor storageInteractor,
                                    CarbonTelemetryListener telemetry, VideoChatInteractor videoChatInteractor,
                                    MeetingInteractor meetingInteractor) {
        this.videoChatInteractor = videoChatInteractor;
        this.meetingInteractor = meetingInteractor;
        this.firestoreInteractor = firestoreInteractor;
        this.storageInteractor = storageInteractor;
        this.telemetry = telemetry;
    }

    private static long getMyId() {
        return SessionManager.getCurrentUser().getId();
    }

    /**
     * Whether a member other than the user marked typing within the timeout.
     */
    public static boolean isOtherTyping(DocumentSnapshot snapshot, long myId, long now) {
        // typing_map holds each member's id string with the time of their last typing mark.
        Object typingMap = snapshot.get("typing_map");
        if (typingMap instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) typingMap).entrySet()) {
                // The user's own key and non-numeric values are skipped. Example: now 50000, myId
                // 7, {"7": 49000, "9": 45000}: member 9's mark is 5000 ms old, under 10000, so the
                // result is true. At 39000 the mark would be 11000 ms old and the result false.
                if (!String.valueOf(myId).equals(entry.getKey()) && entry.getValue() instanceof Number
                        && now - ((Number) entry.getValue()).longValue() < TYPING_TIMEOUT) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void executeMessageList(String conversationId, long minCreatedAt) {
        // Stored before the load, so the listeners started afterwards page from this bound.
        this.minCreatedAt = minCreatedAt;
        addDisposable(firestoreInteractor.getConversation(conversationId)
                .flatMap(found -> ChatHelper.getConversationNameAsync(found).map(name -> {
                    view.setConversation(found, name);
                    return found;
                }))
                .subscribeWith(new WorkerDisposableSingleObserver<Conversation>(view, true) {
                    @Override
                    public void onSuccess(Conversation found) {
                        super.onSuccess(found);
                        // Stored before observe, because each snapshot's loadMessageList reads
                        // conversation.getId().
                        conversation = found;
                        observe(found.getId());
                    }
                }));
    }

    /**
     * A new or changed message loads the page again; the conversation's typing marks show.
     */
    private synchronized void observe(String conversationId) {
        // Drops the listeners from an earlier call, so a second executeMessageList leaves just one
        // pair; synchronized keeps two observes from interleaving.
        removeListeners();
        listenerRegistrationMessages = firestoreInteractor.getMessagesCollectionRef(conversationId)
                .addSnapshotListener((snapshots, e) -> {
                    // Errors are only logged; the snapshot's contents are ignored and the page is
                    // fetched again through getMessageList.
                    if (e != null) {
                        Logger.e(TAG, "onEvent: ", e);
                    } else {
                        loadMessageList();
                    }
                });
        listenerRegistrationConversation = firestoreInteractor.getConversationDocumentRef(conversationId)
                .addSnapshotListener((snapshot, e) -> {
                    // A missing conversation document changes nothing; a mark's age is measured
                    // when the snapshot arrives.
                    if (snapshot != null && snapshot.exists()) {
                        view.showTyping(isOtherTyping(snapshot, getMyId(), System.currentTimeMillis()));
                    }
                });
    }

    /**
     * The newest messages up to the limit, shown oldest first; showing them marks the
     * conversation read.
     */
    private void loadMessageList() {
        clearUpdateItemDisposable();
        // limit caps the count. Example: with a page size of n, one loadMore makes the next fetch
        // ask for 2n.
        addUpdateItemDisposable(firestoreInteractor.getMessageList(conversation.getId(), Long.MAX_VALUE, minCreatedAt, limit)
                .flatMap(messages -> firestoreInteractor.updateConversationRead(conversation).onErrorComplete().toSingleDefault(messages))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new FrameSingleObserver<List<Message>>() {
                    @Override
                    public void onSuccess(List<Message> messages) {
                        super.onSuccess(messages);
                        // Copied and then reversed, turning the fetched newest-first order into
                        // the view's oldest-first order without changing the returned list.
                        ArrayList<Message> ordered = new ArrayList<>(messages);
                        Collections.reverse(ordered);
                        view.fillMessageList(ordered);
                    }
                }));
    }

    @Override
    public void loadMore() {
        if (conversation != null) {
            // Only grows once a conversation is loaded; before that, the page size stays as it is.
            limit += FirestoreHelper.MESSAGE_PER_PAGE;
            loadMessageList();
        }
    }

    @Override
    public boolean sendText(String text) {
        // false tells the caller that nothing was sent because no conversation has loaded yet.
        if (conversation == null) {
            return false;
        }
        addDisposable(firestoreInteractor.createTextMessage(conversation.getId(), conversation.getMemberIds(), getMyId(), text, null)
                .subscribeWith(new WorkerDisposableSingleObserver<Message>(view, false) {
                }));
        // Clears the user's typing mark at once, without waiting for the send to finish.
        updateTypingStatus(false);
        return true;
    }

    @Override
    public void sendAttachment(Uri uri, int type) {
        if (conversation == null) {
            return;
        }
        // The id is taken once, so every step of the chain names the same conversation.
        String conversationId = conversation.getId();
        // The upload needs the members' uids, which come from their user records, along with the
        // conversation id and the type.
        addDisposable(firestoreInteractor.getUsers(conversation.getMemberIds())
                .flatMap(ChatHelper::getMemberUids)
                .flatMap(uids -> storageInteractor.uploadToChat(uri, type, conversationId, uids))
                .flatMap(url -> firestoreInteractor.createImageMessage(conversationId, conversation.getMemberIds(), getMyId(), new Image(url), null))
                .flatMap(message -> {
                    // Any type other than 5 is left as created.
                    if (type != 5) {
                        return Single.just(message);
                    }
                    // a video travels as an attachment of its own type
                    Map<String, Object> fields = new HashMap<>();
                    fields.put("type", type);
                    // Set both in the stored document and on the returned object, so the two
                    // agree.
                    message.setType(type);
                    return firestoreInteractor.updateDocumentFieldsAsync(firestoreInteractor.getMessageDocumentRef(conversationId, message.getId()), fields)
                            .toSingleDefault(message);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new WorkerDisposableSingleObserver<Message>(view, true) {
                    // Replaces the base error handling with a snackbar; a success needs no action
                    // here.
                    @Override
                    public void onError(String errorMessage) {
                        view.showSnackbarError(errorMessage);
                    }
                }));
    }

    @Override
    public void updateTypingStatus(boolean isTyping) {
        if (conversation != null) {
            // Does nothing before the conversation has loaded.
            addDisposable(firestoreInteractor.updateConversationTypingStatus(conversation.getId(), isTyping)
                    .subscribeWith(new FrameSingleObserver<Long>()));
        }
    }

    @Override
    public void deleteMessage(Message message) {
        // The Completable is made a Single for the shared observer type.
        addDisposable(firestoreInteractor.deleteMessage(conversation.getId(), message.getId())
                .toSingleDefault(message)
                .subscribeWith(new WorkerDisposableSingleObserver<Message>(view, true) {
                }));
    }

    @Override
    public void reportConversation() {
        if (conversation != null) {
            // Recorded through telemetry before the view confirms the report to the user.
            telemetry.trackConversationReportClick(conversation);
            view.showReported();
        }
    }

    /**
     * The fields keep their old registrations after removal; observe overwrites them.
     */
    private void removeListeners() {
        if (listenerRegistrationMessages != null) {
            listenerRegistrationMessages.remove();
        }
        if (listenerRegistrationConversation != null) {
            listenerRegistrationConversation.remove();
        }
    }

    @Override
    public void detachView(boolean retainInstance) {
        // Stops both listeners before the base class detaches the view they call into.
        removeListeners();
        super.detachView(retainInstance);
    }

    @Override
    public void requestVideoChat() {
        if (conversation == null) {
            return;
        }
        // the call message in the conversation carries the call, for the members to join it
        addDisposable(videoChatInteractor.sendVideoChatRequest(conversation)
                .flatMap(videoChatId -> {
                    Map<String, Object> fields = new HashMap<>();
                    // The id from the backend is stored on the message under video_chat_id.
                    fields.put("video_chat_id", videoChatId);
                    return sendMessageWithFields(ResourceHelper.getString(R.string.one_on_one_video_chat_title), fields);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new WorkerDisposableSingleObserver<Message>(view, true) {
                    @Override
                    public void onSuccess(Message message) {
                        super.onSuccess(message);
                        SnackbarHelper.showMessage(ResourceHelper.getString(R.string.video_chat_requested), 0L, false);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // Unlike sendAttachment and proposeMeeting, the base error handling also
                        // runs before the snackbar.
                        super.onError(errorMessage);
                        view.showSnackbarError(errorMessage);
                    }
                }));
    }

    @Override
    public void proposeMeeting(String name, long startTime, long duration, String location, String timezone) {
        if (conversation == null) {
            return;
        }
        long myId = getMyId();
        long targetId = 0;
        // The target is the last member id, in getMemberIds order, that is not the user's.
        // Example: members [7, 9] with myId 7 give 9.
        for (Long memberId : conversation.getMemberIds()) {
            if (memberId != myId) targetId = memberId;
        }
        String conversationId = conversation.getId();
        addDisposable(meetingInteractor.proposeMeeting(targetId, conversationId, name, startTime, duration, location, timezone)
                // the offer as the backend keeps it (stored here too): the newest of mine in this conversation
                .andThen(meetingInteractor.getUserMeetingList())
                .flatMap(meetings -> {
                    Meeting offered = null;
                    // Keeps the highest id among the user's own meetings in this conversation.
                    // Example: if meetings 12 and 15 match, 15 is sent.
                    for (Meeting meeting : meetings) {
                        if (conversationId.equals(meeting.getConversationId()) && meeting.getSourceId() == myId
                                && (offered == null || meeting.getId() > offered.getId())) offered = meeting;
                    }
                    return sendMeetingMessage(offered);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new WorkerDisposableSingleObserver<Message>(view, true) {
                    @Override
                    public void onError(String errorMessage) {
                        view.showSnackbarError(errorMessage);
                    }
                }));
    }

    /** The meeting travels as a message of its own type, its name as the text. */
    private Single<Message> sendMeetingMessage(Meeting meeting) {
        Map<String, Object> fields = new HashMap<>();
        // The meeting object is written as-is under "meeting", next to type TYPE_MEETING.
        fields.put("type", TYPE_MEETING);
        fields.put("meeting", meeting);
        return sendMessageWithFields(meeting.getName(), fields);
    }

    /** A text message of the conversation that carries fields of its own besides the text (a call's id, a meeting). */
    private Single<Message> sendMessageWithFields(String text, Map<String, Object> fields) {
        String conversationId = conversation.getId();
        // Creates the message and then writes the extra fields onto its document; the Single
        // yields the object from createTextMessage, which does not have those fields set.
        return firestoreInteractor.createTextMessage(conversationId, conversation.getMemberIds(), getMyId(), text, null)
                .flatMap(message -> firestoreInteractor.updateDocumentFieldsAsync(firestoreInteractor.getMessageDocumentRef(conversationId, message.getId()), fields)
                        .toSingleDefault(message));
    }

    @Override
    public void answerMeeting(Message message, int answer) {
        Map<String, Object> fields = new HashMap<>();
        // The answered flag goes on the message document, at the path given by FirestoreHelper.
        fields.put(FirestoreHelper.getMeetingResponsePath(), true);
        // andThen writes the flag only after the answer succeeds; a failed answer leaves the
        // message unmarked and shows the error.
        addDisposable(MeetingHelper.answerMeeting(meetingInteractor, message.getMeeting().getId(), answer)
                .andThen(firestoreInteractor.updateDocumentFieldsAsync(firestoreInteractor.getMessageDocumentRef(conversation.getId(), message.getId()), fields))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new WorkerDisposableCompletableObserver(view, true) {
                    @Override
                    public void onError(String errorMessage) {
                        super.onError(errorMessage);
                        view.showSnackbarError(errorMessage);
                    }
                }));
    }
}
