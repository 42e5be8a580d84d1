/*
 * Reads and writes chat data in Cloud Firestore and hands it back as RxJava Single and Completable
 * streams. It covers user documents, conversations with a messages subcollection, group chat
 * messages, and a per-user clock-check document, and it reads event attendees from the local Realm
 * store. Play services Tasks are bridged through fromTask and completableFromTask, and toObject
 * and toList map documents to model classes. Typical public methods build a DocumentReference or
 * Query from the collection helpers and start the Firestore call. They then chain a follow-up read
 * or a preparation step that filters and fills the results for the session user from
 * SessionManager. Message texts go through CryptoInteractor with the conversation id: they are
 * sealed before they are stored and opened after they are read.
 */
package com.zalviren.carbon.provider.manager.firestore;

import androidx.annotation.Nullable;

import com.zalviren.carbon.model.chatkit.Conversation;
import com.zalviren.carbon.model.chatkit.Message;
import com.zalviren.carbon.model.chatkit.MessageStateHolder;
import com.zalviren.carbon.model.chatkit.entity.Image;
import com.zalviren.carbon.model.chatkit.entity.TimeSolver;
import com.zalviren.carbon.model.entity.GroupChatMessage;
import com.zalviren.carbon.model.entity.MiniAttendee;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.model.groupchat.GroupChatMessageStateHolder;
import com.zalviren.carbon.provider.helper.ChatUserHelper;
import com.zalviren.carbon.provider.helper.UserHelper;
import com.zalviren.carbon.provider.manager.firestore.crypto.CryptoInteractor;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.zalviren.carbon.provider.network.interactor.user.UserInteractor;
import com.zalviren.carbon.provider.network.service.FirestoreService;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.drarerex.frame.provider.utils.DateHelper;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Chat data in Firestore: users, one-to-one and group conversations with their messages, the
 * event pages' group chats, and the server clock. Documents are written as the model objects and
 * read back into them; per-member state (read time, typing) lives in maps keyed by user id.
 */
public class FirestoreInteractorImpl implements FirestoreInteractor {

    /**
     * Top-level collection names used as Firestore paths.
     */
    static final String USERS = "users";
    static final String CONVERSATIONS = "conversations";
    /**
     * The same subcollection name is used under a conversation document and under a group chat
     * document.
     */
    static final String MESSAGES = "messages";
    static final String GROUP_CHATS = "group_chats";
    static final String GROUP_CHAT_MESSAGES = "group_chat_messages";
    static final String TIME_SOLVER = "time_solver";
    /**
     * Field names of the stored documents; read_map and typing_map are maps keyed by the user id
     * as text, addressed in updates as "read_map.<id>".
     */
    static final String FIELD_ID = "id";
    static final String FIELD_MEMBER_IDS = "member_ids";
    static final String FIELD_CREATED_AT = "created_at";
    static final String FIELD_UPDATED_AT = "updated_at";
    static final String FIELD_CHAT_ID = "chat_id";
    static final String FIELD_READ_MAP = "read_map";
    static final String FIELD_TYPING_MAP = "typing_map";
    static final String FIELD_IS_ONLINE = "is_online";
    /**
     * Written to a message's type by createMessage.
     */
    static final int TYPE_TEXT = 1;
    static final int TYPE_IMAGE = 2;

    private final Single<FirestoreService> firestoreServiceSingle;
    private final UserInteractor userInteractor;
    /**
     * Seals and opens message texts, with the conversation id passed as the second argument.
     */
    private final CryptoInteractor cryptoInteractor;

    public FirestoreInteractorImpl(Single<FirestoreService> firestoreServiceSingle, UserInteractor userInteractor,
                                   CryptoInteractor cryptoInteractor) {
        this.firestoreServiceSingle = firestoreServiceSingle;
        this.userInteractor = userInteractor;
        this.cryptoInteractor = cryptoInteractor;
    }

    private static FirebaseFirestore getFirestore() {
        return FirebaseFirestore.getInstance();
    }

    /**
     * Gives -1 when no user is in the session; updateUserOnlineStatus checks for an id above 0,
     * while the other callers use the -1 as it is.
     */
    private static long getMyId() {
        User user = SessionManager.getCurrentUser();
        return user != null ? user.getId() : -1;
    }

    /**
     * The task's result, or its failure.
     */
    static <T> Single<T> fromTask(Task<T> task) {
        // The task has already been started by whoever created it, so subscribing only waits on
        // it, and disposing does not cancel it. Listeners added without an executor run on the
        // main thread. tryOnError drops errors that arrive after disposal instead of passing them
        // to the global handler.
        return Single.create(emitter -> task
                .addOnSuccessListener(result -> {
                    if (result != null) {
                        emitter.onSuccess(result);
                    } else {
                        // A Single cannot emit null, so a task that succeeds with null, such as a
                        // Task<Void>, ends in an error here; completableFromTask handles those.
                        emitter.tryOnError(new NullPointerException("task ended without a result"));
                    }
                })
                .addOnFailureListener(emitter::tryOnError));
    }

    /**
     * Ignores the result value, which lets Task<Void> writes from set and update complete
     * normally.
     */
    static Completable completableFromTask(Task<?> task) {
        return Completable.create(emitter -> task
                .addOnSuccessListener(result -> emitter.onComplete())
                .addOnFailureListener(emitter::tryOnError));
    }

    /**
     * A missing document and one that maps to null both end in a NullPointerException whose
     * message is what plus " not found", e.g. "user 42 not found".
     */
    private static <T> Single<T> toObject(Task<DocumentSnapshot> task, Class<T> cls, String what) {
        return fromTask(task).flatMap(snapshot -> {
            T object = snapshot.exists() ? snapshot.toObject(cls) : null;
            return object != null ? Single.just(object) : Single.<T>error(new NullPointerException(what + " not found"));
        });
    }

    /**
     * Keeps the query's order and skips snapshots that map to null; an empty result gives an empty
     * list.
     */
    private static <T> Single<List<T>> toList(Task<QuerySnapshot> task, Class<T> cls) {
        return fromTask(task).map(snapshots -> {
            List<T> list = new ArrayList<>();
            for (DocumentSnapshot snapshot : snapshots.getDocuments()) {
                T object = snapshot.toObject(cls);
                if (object != null) {
                    list.add(object);
                }
            }
            return list;
        });
    }

    /**
     * Long.parseLong throws NumberFormatException for a non-numeric id. That happens at once, when
     * the overload that calls this is invoked, and not through the returned stream.
     */
    private static List<Long> toIdList(String[] ids) {
        List<Long> list = new ArrayList<>();
        for (String id : ids) {
            list.add(Long.parseLong(id));
        }
        return list;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Documents
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Writes the value as the document's whole content; the callables of this package use it.
     */
    <T> void writeDocument(T value, DocumentReference documentRef) {
        // set without options replaces every field; the returned Task is dropped, so a failed
        // write is not reported to the caller.
        documentRef.set(value);
    }

    @Override
    public <T> Task<DocumentReference> addDocumentDynamicallySync(T pojo, CollectionReference collectionRef) {
        // add creates a document with a Firestore-generated id.
        return collectionRef.add(pojo);
    }

    @Override
    public <T> Single<String> addDocumentDynamicallyAsync(T pojo, CollectionReference collectionRef) {
        // Emits only the generated id of the new document.
        return fromTask(addDocumentDynamicallySync(pojo, collectionRef)).map(DocumentReference::getId);
    }

    @Override
    public <T> Task<Void> setDocumentWithMergeSync(T pojo, DocumentReference documentRef) {
        // Merging keeps the stored fields that the pojo does not contain.
        return documentRef.set(pojo, SetOptions.merge());
    }

    @Override
    public <T> Single<T> setDocumentWithMergeAsync(T pojo, DocumentReference documentRef) {
        // Emits the same pojo instance once the write is acknowledged.
        return completableFromTask(setDocumentWithMergeSync(pojo, documentRef)).toSingleDefault(pojo);
    }

    @Override
    public <T> Single<T> setDocumentWithMergeAsyncWithoutWaiting(T pojo, DocumentReference documentRef) {
        // Starts the write on subscription and emits the pojo straight away; a later failure of
        // the write never reaches this stream.
        return Single.fromCallable(() -> {
            setDocumentWithMergeSync(pojo, documentRef);
            return pojo;
        });
    }

    @Override
    public Task<Void> updateDocumentFieldsSync(DocumentReference documentRef, Map<String, Object> pojo) {
        // update fails when the document does not exist. Keys containing dots are field paths, so
        // "read_map.42" changes only that entry of the map.
        return documentRef.update(pojo);
    }

    @Override
    public Completable updateDocumentFieldsAsync(DocumentReference documentRef, Map<String, Object> pojo) {
        // The update starts when this method is called, not on subscription, so resubscribing
        // waits on the same task again instead of writing twice.
        return completableFromTask(updateDocumentFieldsSync(documentRef, pojo));
    }

    @Override
    public Completable updateDocumentFieldsAsyncWithoutWaiting(DocumentReference documentRef, Map<String, Object> pojo) {
        // Unlike updateDocumentFieldsAsync, the update only starts on subscription, and the
        // Completable finishes as soon as the update is issued, without waiting for its result.
        return Completable.fromAction(() -> updateDocumentFieldsSync(documentRef, pojo));
    }

    ///////////////////////////////////////////////////////////////////////////
    // Users
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public Single<User> getUser(long userId) {
        // get() starts at call time; a missing user document ends in toObject's error.
        return toObject(getUserDocumentRef(userId).get(), User.class, "user " + userId);
    }

    @Override
    public Completable sendMyselfToFirestore(long userId) {
        // Merges the whole session user into the document of the given id. With no session user
        // the callable returns null, which RxJava turns into a NullPointerException error.
        return Single.fromCallable(SessionManager::getCurrentUser)
                .flatMap(user -> setDocumentWithMergeAsync(user, getUserDocumentRef(userId)))
                .ignoreElement();
    }

    @Override
    public Single<ArrayList<User>> getUsers(List<Long> userIdList) {
        // The LinkedHashSet drops repeated ids and keeps first-seen order, e.g. [4, 9, 4] fetches
        // 4 and then 9.
        return fetchMiniUserList(new LinkedHashSet<>(userIdList)).map(ArrayList::new);
    }

    /**
     * The users found; ids without a document are left out.
     */
    @Override
    public Single<List<User>> fetchMiniUserList(Set<Long> userIdList) {
        // Each lookup turns any error into an empty list, not just a missing document, so one
        // failure never fails the whole result.
        List<Single<List<User>>> fetches = new ArrayList<>();
        for (Long userId : userIdList) {
            fetches.add(getUser(userId).map(Collections::singletonList).onErrorReturnItem(Collections.emptyList()));
        }
        // concat subscribes to the lookups one after another, so users come out in the set's
        // iteration order; the last map only widens the type.
        return Single.concat(fetches).collectInto(new ArrayList<User>(), List::addAll).map(list -> (List<User>) list);
    }

    /**
     * The user's document, with the user as the session holds them, says whether they are online.
     */
    @Override
    public Completable updateUserOnlineStatusAsync(boolean isOnline) {
        // The map, updated_at included, is built when the method is called, so the recorded time
        // is the call time and not the subscription time.
        Map<String, Object> fields = new HashMap<>();
        fields.put(FIELD_IS_ONLINE, isOnline);
        fields.put(FIELD_UPDATED_AT, System.currentTimeMillis());
        // The merge runs only after the full user is written. defer reads the id at that point and
        // keeps the second write from starting at call time, ahead of the first.
        return sendMyselfToFirestore(getMyId())
                .andThen(Completable.defer(() -> completableFromTask(getUserDocumentRef(getMyId()).set(fields, SetOptions.merge()))));
    }

    @Override
    public void updateUserOnlineStatus(boolean isOnline) {
        // Writes only for a positive session user id. Errors are swallowed and the subscription is
        // not kept, so callers get no result.
        if (getMyId() > 0) {
            updateUserOnlineStatusAsync(isOnline).onErrorComplete().subscribe();
        }
    }

    /**
     * Writes the server's time next to this device's, so the chat clock can be set right.
     */
    @Override
    public Single<TimeSolver> getTimeSolver() {
        // One document per user id in time_solver; each call overwrites it.
        DocumentReference documentRef = getFirestore().collection(TIME_SOLVER).document(String.valueOf(getMyId()));
        Map<String, Object> fields = new HashMap<>();
        fields.put("user_timestamp", DateHelper.currentTimeSeconds());
        // The server fills this field in on write, so reading the document back gives the server's
        // time beside the device value written just above.
        fields.put("timestamp", FieldValue.serverTimestamp());
        // set runs at call time; the read is deferred so that it happens only after the write has
        // completed.
        return completableFromTask(documentRef.set(fields))
                .andThen(Single.defer(() -> toObject(documentRef.get(), TimeSolver.class, "time solver")));
    }

    @Override
    public CollectionReference getUsersCollectionRef() {
        return getFirestore().collection(USERS);
    }

    @Override
    public DocumentReference getUserDocumentRef(long userId) {
        // User ids become document ids as decimal text.
        return getUsersCollectionRef().document(String.valueOf(userId));
    }

    ///////////////////////////////////////////////////////////////////////////
    // Conversations
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public Single<Conversation> createConversation(List<Long> userIdList) {
        // The null title and description are stored as null fields.
        return createConversation(null, null, userIdList);
    }

    @Override
    public Single<Conversation> createConversation(String[] userIdList) {
        // The ids are parsed before any stream exists, so a bad id throws here.
        return createConversation(toIdList(userIdList));
    }

    /**
     * A new conversation of the current user and the given users.
     */
    @Override
    public Single<Conversation> createConversation(String title, String description, List<Long> userIdList) {
        // Deferred, so each subscription creates a new document id and timestamp, and nothing is
        // written until then.
        return Single.defer(() -> {
            DocumentReference documentRef = getConversationsCollectionRef().document();
            // Drops repeated ids but keeps their order, then adds the current user last unless
            // already listed, e.g. [8, 5, 8] with user 3 gives member_ids [8, 5, 3].
            Set<Long> members = new LinkedHashSet<>(userIdList);
            members.add(getMyId());
            long now = System.currentTimeMillis();
            Map<String, Object> fields = new HashMap<>();
            fields.put(FIELD_ID, documentRef.getId());
            fields.put(FIELD_MEMBER_IDS, new ArrayList<>(members));
            fields.put("title", title);
            fields.put("description", description);
            fields.put(FIELD_CREATED_AT, now);
            fields.put(FIELD_UPDATED_AT, now);
            // The read-back goes through getConversation, so the emitted conversation already has
            // its members filled in by prepareConversation.
            return completableFromTask(documentRef.set(fields)).andThen(getConversation(documentRef.getId()));
        });
    }

    @Override
    public Single<Conversation> createConversation(String title, String description, String[] userIdList) {
        return createConversation(title, description, toIdList(userIdList));
    }

    /**
     * The current user's conversations whose members are exactly these participants and the user.
     */
    @Override
    public Single<List<Conversation>> checkConversationExistsWithParticipants(List<Long> participantsIdList) {
        // Compares sets, so order and repeats in member_ids don't matter. Participants [5, 5, 8]
        // with user 3 match member_ids [3, 8, 5] but not [3, 5] or [3, 5, 8, 9]. The search covers
        // what getConversationList() emits, which has no time or count limit.
        Set<Long> wanted = new LinkedHashSet<>(participantsIdList);
        wanted.add(getMyId());
        return getConversationList().map(conversations -> {
            List<Conversation> found = new ArrayList<>();
            for (Conversation conversation : conversations) {
                if (new LinkedHashSet<>(conversation.getMemberIds()).equals(wanted)) {
                    found.add(conversation);
                }
            }
            return found;
        });
    }

    @Override
    public Single<List<Conversation>> checkConversationExistsWithParticipants(String[] participantsIdList) {
        return checkConversationExistsWithParticipants(toIdList(participantsIdList));
    }

    @Override
    public Single<List<Conversation>> prepareConversationList(List<Conversation> conversationList) {
        return Single.fromCallable(new PrepareConversationListCallable(conversationList))
                .map(list -> (List<Conversation>) list);
    }

    /**
     * Keeps the conversations the current user is still a member of.
     */
    static void prepareConversations(List<Conversation> conversations) {
        // Runs before members are built, so conversations the user has left get no member lookups.
        removeLeftConversations(conversations);
        for (Conversation conversation : conversations) {
            // The member list is rebuilt from member_ids in that order. An id with no user from
            // UserHelper still gets an entry made from the id alone.
            conversation.getMembers().clear();
            for (Long memberId : conversation.getMemberIds()) {
                User user = UserHelper.getUser(memberId);
                conversation.getMembers().add(user != null ? ChatUserHelper.fromUser(user) : ChatUserHelper.fromId(memberId));
            }
        }
    }

    /**
     * Drops the conversations the current user is no longer a member of.
     */
    static void removeLeftConversations(List<Conversation> conversations) {
        long myId = getMyId();
        // With no session user the id is -1, so every conversation is dropped unless -1 is one of
        // its members.
        conversations.removeIf(conversation -> !conversation.getMemberIds().contains(myId));
    }

    @Override
    public Single<List<Conversation>> getConversationList() {
        // Long.MAX_VALUE and Integer.MAX_VALUE remove the time bound and, in practice, the count
        // limit.
        return getConversationList(getMyId(), Long.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public Single<List<Conversation>> getConversationList(long startTime, int limit) {
        return getConversationList(getMyId(), startTime, limit);
    }

    /**
     * The user's conversations updated before startTime, newest first, at most limit.
     */
    @Override
    public Single<List<Conversation>> getConversationList(long userId, long startTime, int limit) {
        // array-contains picks the conversations that list the user. The bound on updated_at is
        // strict, so when the last item's updated_at is used as the next startTime, any
        // conversation with exactly that value is excluded.
        Query query = getConversationsCollectionRef()
                .whereArrayContains(FIELD_MEMBER_IDS, userId)
                .whereLessThan(FIELD_UPDATED_AT, startTime)
                .orderBy(FIELD_UPDATED_AT, Query.Direction.DESCENDING)
                .limit(limit);
        return toList(query.get(), Conversation.class).map(ConversationListFunction.instance::apply)
                .map(list -> (List<Conversation>) list);
    }

    @Override
    public Single<List<Conversation>> getConversationList(long limit) {
        // The cast keeps only the low 32 bits of limit, e.g. 3000000000 becomes -1294967296.
        return getConversationList(getMyId(), Long.MAX_VALUE, (int) limit);
    }

    @Override
    public Single<Conversation> getConversation(String conversationId) {
        // Fails with toObject's error when the document is missing, and with IllegalStateException
        // from prepareConversation when the current user is not a member.
        return toObject(getConversationDocumentRef(conversationId).get(), Conversation.class, "conversation " + conversationId)
                .flatMap(this::prepareConversation);
    }

    @Override
    public Single<Conversation> prepareConversation(Conversation conversation) {
        // A mutable copy is passed because preparing a list may remove entries, which an immutable
        // singleton list would reject. An empty result means the conversation was filtered out.
        return prepareConversationList(new ArrayList<>(Collections.singletonList(conversation)))
                .flatMap(list -> list.isEmpty()
                        ? Single.<Conversation>error(new IllegalStateException("not a member of " + conversation.getId()))
                        : Single.just(list.get(0)));
    }

    @Override
    public CollectionReference getConversationsCollectionRef() {
        return getFirestore().collection(CONVERSATIONS);
    }

    @Override
    public DocumentReference getConversationDocumentRef(String conversationId) {
        return getConversationsCollectionRef().document(conversationId);
    }

    @Override
    public Completable updateConversationRead(Conversation conversation) {
        return updateConversationRead(getMyId(), conversation);
    }

    @Override
    public Completable updateConversationRead(long userId, Conversation conversation) {
        // The read time is this device's clock at call time, in milliseconds.
        return updateConversationRead(userId, conversation.getId(), System.currentTimeMillis());
    }

    @Override
    public Completable updateConversationRead(long userId, String conversationId, long readTimeMs) {
        Map<String, Object> fields = new HashMap<>();
        // Only this user's key is set, e.g. user 42 gives the field path "read_map.42"; the update
        // fails if the conversation document does not exist.
        fields.put(FIELD_READ_MAP + "." + userId, readTimeMs);
        return updateDocumentFieldsAsync(getConversationDocumentRef(conversationId), fields);
    }

    @Override
    public Single<Conversation> reJoinConversation(Conversation conversation, long myUserId) {
        Map<String, Object> fields = new HashMap<>();
        // arrayUnion adds the id only if it is not already there, and the new updated_at puts the
        // conversation first in the newest-first list.
        fields.put(FIELD_MEMBER_IDS, FieldValue.arrayUnion(myUserId));
        fields.put(FIELD_UPDATED_AT, System.currentTimeMillis());
        // defer keeps the read from starting before the update is done, so the emitted
        // conversation includes the user again.
        return updateDocumentFieldsAsync(getConversationDocumentRef(conversation.getId()), fields)
                .andThen(Single.defer(() -> getConversation(conversation.getId())));
    }

    /**
     * The current user leaves the conversation; the others keep it.
     */
    @Override
    public Completable deleteConversation(String conversationId) {
        Map<String, Object> fields = new HashMap<>();
        // arrayRemove removes every copy of the id; the document and its messages stay for the
        // other members.
        fields.put(FIELD_MEMBER_IDS, FieldValue.arrayRemove(getMyId()));
        return updateDocumentFieldsAsync(getConversationDocumentRef(conversationId), fields);
    }

    @Override
    public Completable deleteMessageList(String conversationId, List<Message> messageList) {
        // Each deleteMessage call starts its update as soon as it is added to the list. concat
        // then waits on them in order and fails at the first error, and an empty list completes at
        // once.
        List<Completable> deletions = new ArrayList<>();
        for (Message message : messageList) {
            deletions.add(deleteMessage(conversationId, message.getId()));
        }
        return Completable.concat(deletions);
    }

    /**
     * Hides the message from the current user.
     */
    @Override
    public Completable deleteMessage(String conversationId, String messageId) {
        Map<String, Object> fields = new HashMap<>();
        // Taking the user out of not_deleted_list is what later makes removeDeletedMessages drop
        // the message for them.
        fields.put("not_deleted_list", FieldValue.arrayRemove(getMyId()));
        return updateDocumentFieldsAsync(getMessageDocumentRef(conversationId, messageId), fields);
    }

    /**
     * Emits the time the typing state was written.
     */
    @Override
    public Single<Long> updateConversationTypingStatus(String conversationId, boolean isTyping) {
        long now = System.currentTimeMillis();
        Map<String, Object> fields = new HashMap<>();
        // 0 means not typing. For user 42, typing at 1700000000000 writes typing_map.42 =
        // 1700000000000, and stopping writes 0.
        fields.put(FIELD_TYPING_MAP + "." + getMyId(), isTyping ? now : 0L);
        return updateDocumentFieldsAsync(getConversationDocumentRef(conversationId), fields).toSingleDefault(now);
    }

    @Override
    public Single<Conversation> addParticipantListToConversation(String conversationId, List<Long> userIdList,
                                                                 List<Long> userIdsInFirestore) {
        Map<String, Object> fields = new HashMap<>();
        // userIdList holds the members there are, userIdsInFirestore the ones who join
        fields.put(FIELD_MEMBER_IDS, FieldValue.arrayUnion(userIdsInFirestore.toArray()));
        fields.put(FIELD_UPDATED_AT, System.currentTimeMillis());
        return updateDocumentFieldsAsync(getConversationDocumentRef(conversationId), fields)
                .andThen(Single.defer(() -> getConversation(conversationId)));
    }

    @Override
    public Single<Conversation> addParticipantListToConversation(String conversationId, List<Long> userIdList,
                                                                 String[] userIdsInFirestore) {
        // The ids are parsed at call time, before the update starts.
        return addParticipantListToConversation(conversationId, userIdList, toIdList(userIdsInFirestore));
    }

    ///////////////////////////////////////////////////////////////////////////
    // Messages
    ///////////////////////////////////////////////////////////////////////////

    private Single<Message> createMessage(String conversationId, List<Long> allUserIdList, long sender, int type,
                                          String text, @Nullable Image image) {
        // Deferred, so the time, id and member lists are taken fresh for each subscription.
        return Single.defer(() -> {
            long now = System.currentTimeMillis();
            List<Long> others = new ArrayList<>(allUserIdList);
            // A long does not fit remove(int), so it is boxed and remove(Object) drops only the
            // first element equal to the sender; a sender listed twice stays in others once.
            others.remove(sender);
            // The id joins the sender and the creation time, e.g. sender 42 at 1700000000000 gives
            // "42_1700000000000". Two messages from one sender in the same millisecond get the
            // same id.
            Message message = new Message(sender + "_" + now, ChatUserHelper.fromId(sender), text);
            message.setSenderId(sender);
            message.setType(type);
            message.setCreatedAt(now);
            message.setUpdatedAt(now);
            // Every member, the sender included, starts in not_deleted_list; the sender is left
            // out of the not-received and not-read lists.
            message.setNotDeletedList(new ArrayList<>(allUserIdList));
            message.setNotReceivedIds(new ArrayList<>(others));
            message.setNotReadIds(new ArrayList<>(others));
            if (image != null) {
                message.setImage(image);
            }
            Map<String, Object> conversationFields = new HashMap<>();
            conversationFields.put(FIELD_UPDATED_AT, now);
            // Texts are stored sealed with the conversation id; the caller keeps the plain message.
            Single<String> storedText = text != null ? cryptoInteractor.encrypt(text, conversationId) : Single.just("");
            return storedText
                    .flatMap(sealed -> {
                        message.setText(text != null ? sealed : null);
                        // The sealed text must already be in the message when the write callable
                        // runs; the plain text is put back only afterwards.
                        return Single.fromCallable(new DocumentWriteCallable(this, message, getMessageDocumentRef(conversationId, message.getId())));
                    })
                    .flatMap(written -> {
                        // Restores the plain text for the caller after the write.
                        message.setText(text);
                        // The conversation's updated_at is raised only after the message write. If
                        // this step fails, the message stays stored but the stream ends in an
                        // error.
                        return updateDocumentFieldsAsync(getConversationDocumentRef(conversationId), conversationFields)
                                .toSingleDefault(message);
                    });
        });
    }

    @Override
    public Single<Message> createTextMessage(String conversationId, List<Long> allUserIdList, long sender, String text,
                                             MessageStateHolder stateHolder) {
        return createMessage(conversationId, allUserIdList, sender, TYPE_TEXT, text, null);
    }

    @Override
    public Single<Message> createImageMessage(String conversationId, List<Long> allUserIdList, long sender, Image image,
                                              MessageStateHolder stateHolder) {
        return createMessage(conversationId, allUserIdList, sender, TYPE_IMAGE, null, image);
    }

    @Override
    public Single<Message> getMessage(String conversationId, String messageId) {
        // decrypt only changes the message's text, so the immutable singleton list is enough and
        // the same message instance is emitted.
        return toObject(getMessageDocumentRef(conversationId, messageId).get(), Message.class, "message " + messageId)
                .flatMap(message -> decrypt(conversationId, Collections.singletonList(message)).map(list -> message));
    }

    @Override
    public Single<List<Message>> getMessageList(String conversationId, long startTime, int limit) {
        // An endTime of 0 keeps only messages whose created_at is above 0.
        return getMessageList(conversationId, startTime, 0, limit);
    }

    /**
     * The messages created before startTime and after endTime, newest first, that the current
     * user has not deleted.
     */
    @Override
    public Single<List<Message>> getMessageList(String conversationId, long startTime, long endTime, int limit) {
        // Both bounds are strict, e.g. startTime 5000 and endTime 1000 keep created_at values from
        // 1001 to 4999.
        Query query = getMessagesCollectionRef(conversationId)
                .whereLessThan(FIELD_CREATED_AT, startTime)
                .whereGreaterThan(FIELD_CREATED_AT, endTime)
                .orderBy(FIELD_CREATED_AT, Query.Direction.DESCENDING)
                .limit(limit);
        // The callable's result is cast to List<Message> before the texts are opened.
        return toList(query.get(), Message.class)
                .flatMap(messages -> Single.fromCallable(new PrepareMessageListCallable(messages)))
                .flatMap(list -> decrypt(conversationId, (List<Message>) list));
    }

    /**
     * Opens the sealed texts of the messages, in place.
     */
    private Single<List<Message>> decrypt(String conversationId, List<Message> messages) {
        // Messages with a null text, such as image messages, are skipped.
        List<Completable> openings = new ArrayList<>();
        for (Message message : messages) {
            if (message.getText() != null) {
                openings.add(cryptoInteractor.decrypt(message.getText(), conversationId)
                        .doOnSuccess(message::setText).ignoreElement());
            }
        }
        // Openings run one after another, and the first failure fails the whole list; messages
        // opened before it keep their plain text. An empty list is emitted at once.
        return Completable.concat(openings).toSingleDefault(messages);
    }

    static void prepareMessages(List<Message> messages) {
        // Package-private and static, so other classes of this package can call it without an
        // instance.
        removeDeletedMessages(messages);
    }

    /**
     * Drops what the current user has deleted.
     */
    static void removeDeletedMessages(List<Message> messages) {
        long myId = getMyId();
        // With no session user the id is -1, so every message is removed unless -1 is listed.
        messages.removeIf(message -> !message.getNotDeletedList().contains(myId));
    }

    @Override
    public Single<Message> prepareMessage(String conversationId, Message message, boolean newMessage, boolean createAndNotify) {
        if (!newMessage) {
            // A message that is not new is emitted unchanged, with no write.
            return Single.just(message);
        }
        Map<String, Object> fields = new HashMap<>();
        // Marks the message as received by the current user. Any failure, a missing document
        // included, is ignored, and the local notReceivedIds list is left as it was.
        fields.put("not_received_ids", FieldValue.arrayRemove(getMyId()));
        return updateDocumentFieldsAsync(getMessageDocumentRef(conversationId, message.getId()), fields)
                .onErrorComplete()
                .toSingleDefault(message);
    }

    @Override
    public Single<Message> prepareMessage(String conversationId, Message message, boolean newMessage) {
        return prepareMessage(conversationId, message, newMessage, false);
    }

    @Override
    public CollectionReference getMessagesCollectionRef(String conversationId) {
        // Messages form the subcollection conversations/{id}/messages.
        return getConversationDocumentRef(conversationId).collection(MESSAGES);
    }

    @Override
    public DocumentReference getMessageDocumentRef(String conversationId, String messageId) {
        return getMessagesCollectionRef(conversationId).document(messageId);
    }

    /**
     * When the user last read the conversation (0 if never).
     */
    @Override
    public Single<Long> getConversationReadTime(long userId, Conversation conversation) {
        return fromTask(getConversationDocumentRef(conversation.getId()).get()).map(snapshot -> {
            // Reads the raw map keyed by the user id as text, and a missing map, key or non-number
            // gives 0. For example, {"42": 1700000000000} yields 1700000000000 for user 42 and 0
            // for user 7.
            Object readMap = snapshot.get(FIELD_READ_MAP);
            Object readTime = readMap instanceof Map ? ((Map<?, ?>) readMap).get(String.valueOf(userId)) : null;
            return readTime instanceof Number ? ((Number) readTime).longValue() : 0L;
        });
    }

    @Override
    public Single<Long> getConversationReadTime(Conversation conversation) {
        return getConversationReadTime(getMyId(), conversation);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Group chats
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public Single<GroupChatMessage> createGroupChatMessage(String groupChatId, String text, long pageId, long senderId,
                                                           long createdAt, GroupChatMessageStateHolder stateHolder) {
        return Single.defer(() -> {
            // The Firestore-generated id is copied into the message before it is written.
            DocumentReference documentRef = getGroupChatMessagesCollectionRef(pageId).document();
            GroupChatMessage message = new GroupChatMessage();
            message.setId(documentRef.getId());
            message.setChatId(groupChatId);
            message.setAttendeeId(senderId);
            message.setText(text);
            message.setCreatedAt(createdAt);
            message.setUpdatedAt(createdAt);
            // Both times come from the caller's createdAt and not from the device clock; deletedAt
            // starts at -1.
            message.setDeletedAt(-1);
            return Single.fromCallable(new CreateGroupChatMessageCallable(message, documentRef, stateHolder))
                    .map(written -> message);
        });
    }

    static void writeGroupChatMessage(GroupChatMessage message, DocumentReference documentRef,
                                                    GroupChatMessageStateHolder stateHolder) {
        // set replaces the document's content; the returned Task is not kept, so a failed write
        // goes unnoticed here.
        documentRef.set(message);
    }

    /**
     * The chat's messages before timeMs (or the newest), in the given order of creation time.
     */
    @Override
    public Single<List<GroupChatMessage>> getGroupChatMessages(Long pageId, Long groupId, String sort, int limit,
                                                               @Nullable Long timeMs) {
        // Only "asc", in any letter case, sorts ascending; any other value, null included, sorts
        // newest first.
        Query.Direction direction = "asc".equalsIgnoreCase(sort) ? Query.Direction.ASCENDING : Query.Direction.DESCENDING;
        // The chat id is matched as text, e.g. groupId 15 matches chat_id "15".
        Query query = getFirestore().collection(GROUP_CHAT_MESSAGES).whereEqualTo(FIELD_CHAT_ID, String.valueOf(groupId));
        if (timeMs != null) {
            // The strict bound follows the sort so that paging moves away from timeMs: descending
            // keeps older messages and ascending keeps newer ones, e.g. "asc" with 5000 keeps
            // created_at above 5000.
            query = direction == Query.Direction.DESCENDING
                    ? query.whereLessThan(FIELD_CREATED_AT, timeMs)
                    : query.whereGreaterThan(FIELD_CREATED_AT, timeMs);
        }
        // pageId is used only for the attendee lookup, and the messages are emitted once that
        // lookup finishes.
        return toList(query.orderBy(FIELD_CREATED_AT, direction).limit(limit).get(), GroupChatMessage.class)
                .flatMap(messages -> prepareGroupChatMessages(pageId, messages));
    }

    @Override
    public CollectionReference getGroupChatMessagesCollectionRef(long groupId) {
        // Builds the path group_chats/{groupId}/messages.
        return getGroupChatsCollectionRef(groupId).document(String.valueOf(groupId)).collection(MESSAGES);
    }

    @Override
    public DocumentReference getGroupChatMessageDocumentRef(long messageId) {
        // The document id is the message id as text, in the top-level group_chat_messages
        // collection.
        return getFirestore().collection(GROUP_CHAT_MESSAGES).document(String.valueOf(messageId));
    }

    @Override
    public CollectionReference getGroupChatsCollectionRef(long groupId) {
        return getFirestore().collection(GROUP_CHATS);
    }

    @Override
    public Single<GroupChatMessage> prepareGroupChatMessage(GroupChatMessage message, long pageId) {
        // Emits the message unchanged after the sender's attendee lookup; the found list is not
        // attached, but a lookup failure fails the stream.
        return fetchChatAttendeeUserList(pageId, message.getAttendeeId()).map(attendees -> message);
    }

    @Override
    public Single<List<GroupChatMessage>> prepareGroupChatMessages(long pageId, List<GroupChatMessage> messageList) {
        // Senders are deduplicated so each attendee is looked up once, e.g. messages from 3, 3 and
        // 9 look up 3 and 9.
        Set<Long> senders = new LinkedHashSet<>();
        for (GroupChatMessage message : messageList) {
            senders.add(message.getAttendeeId());
        }
        return fetchChatAttendeeUserList(pageId, senders).map(attendees -> messageList);
    }

    @Override
    public Single<String> getGroupChatId(Long pageId, @Nullable Long userId1, @Nullable Long userId2) {
        // Empty places stay empty and ids are not sorted, e.g. page 101 with users 5 and 9 gives
        // "101_5_9__", while 9 and 5 give "101_9_5__".
        return getGroupChatId(pageId, userId1, userId2, null, null);
    }

    @Override
    public Single<String> getGroupChatId(Long pageId, @Nullable Long userId1, @Nullable Long userId2, @Nullable Long userId3) {
        return getGroupChatId(pageId, userId1, userId2, userId3, null);
    }

    /**
     * The page (event) id followed by the four ids in their places, each after "_" and empty when
     * null, e.g. the video room 7 of event 101 gives "101____7": one chat per page and place.
     */
    @Override
    public Single<String> getGroupChatId(Long pageId, @Nullable Long userId1, @Nullable Long userId2,
                                         @Nullable Long userId3, @Nullable Long userId4) {
        return Single.fromCallable(() -> {
            // A null pageId becomes the text "null".
            StringBuilder builder = new StringBuilder(String.valueOf(pageId));
            for (Long id : Arrays.asList(userId1, userId2, userId3, userId4)) {
                builder.append('_').append(id != null ? String.valueOf(id) : "");
            }
            return builder.toString();
        });
    }

    ///////////////////////////////////////////////////////////////////////////
    // Chat attendees
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public Single<List<MiniAttendee>> fetchChatAttendeeUserList(long pageId, Long... eventIdEventUserIds) {
        // The callable's result is cast to Long[], so any other type throws ClassCastException;
        // the set then drops repeated ids.
        return Single.fromCallable(new ChatAttendeeUserCallable(eventIdEventUserIds))
                .flatMap(ids -> fetchChatAttendeeUserList(pageId, new LinkedHashSet<>(Arrays.asList((Long[]) ids))));
    }

    static void sortUserIds(Long[] userIds) {
        // Sorts ascending in place; with two or more elements, a null one throws
        // NullPointerException.
        Arrays.sort(userIds);
    }

    /**
     * The page's attendees stored for these users; those not stored are left out.
     */
    @Override
    public Single<List<MiniAttendee>> fetchChatAttendeeUserList(long pageId, Set<Long> userIdSet) {
        return Single.fromCallable(() -> {
            // Opens a Realm for each call on the subscribing thread, and try-with-resources closes
            // it. copyFromRealm detaches the results so they stay usable after the close.
            try (Realm realm = Realm.getDefaultInstance()) {
                List<MiniAttendee> attendees = new ArrayList<>();
                for (Long userId : userIdSet) {
                    // Takes the first stored attendee with this page as parentId and this userId;
                    // the output follows the set's iteration order, and an empty set gives an
                    // empty list.
                    MiniAttendee attendee = realm.where(MiniAttendee.class)
                            .equalTo("parentId", pageId)
                            .equalTo("userId", userId)
                            .findFirst();
                    if (attendee != null) {
                        attendees.add(realm.copyFromRealm(attendee));
                    }
                }
                return attendees;
            }
        });
    }

    @Override
    public Single<MiniAttendee> getMiniAttendee(long pageId, long userId) {
        // A user with no stored attendee ends in a NullPointerException error.
        return fetchChatAttendeeUserList(pageId, Collections.singleton(userId))
                .flatMap(list -> list.isEmpty()
                        ? Single.<MiniAttendee>error(new NullPointerException("attendee of user " + userId + " not found"))
                        : Single.just(list.get(0)));
    }

    @Override
    public Single<ArrayList<MiniAttendee>> getMiniAttendees(long pageId, List<Long> userIdList) {
        // Repeated ids are dropped before the lookup, keeping first-seen order.
        return fetchChatAttendeeUserList(pageId, new LinkedHashSet<>(userIdList)).map(ArrayList::new);
    }
}
