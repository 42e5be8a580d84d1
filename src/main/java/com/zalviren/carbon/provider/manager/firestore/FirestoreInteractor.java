/*
 * Declares the operations a Firestore-backed layer offers for users, one-to-one conversations and
 * their messages, page-scoped group chat messages and chat attendees. Results mostly come back as
 * RxJava Single or Completable. The Sync document writers return a Play Services Task instead, and
 * updateUserOnlineStatus returns nothing. Reference getters hand out CollectionReference and
 * DocumentReference objects that callers can pass to the generic document writers. Many operations
 * come in overload pairs taking ids either as List<Long> or String[].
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
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface to expose read and write functions for Firestore Database.
 */
public interface FirestoreInteractor {
    ///////////////////////////////////////////////////////////////////////////
    // User Interface
    ///////////////////////////////////////////////////////////////////////////
    Single<User> getUser(long userId);

    <T> Task<DocumentReference> addDocumentDynamicallySync(T pojo, CollectionReference collectionRef);

    <T> Single<String> addDocumentDynamicallyAsync(T pojo, CollectionReference collectionRef);

    <T> Task<Void> setDocumentWithMergeSync(T pojo, DocumentReference documentRef);

    <T> Single<T> setDocumentWithMergeAsync(T pojo, DocumentReference documentRef);

    <T> Single<T> setDocumentWithMergeAsyncWithoutWaiting(T pojo, DocumentReference documentRef);

    /**
     * These three forms share one target and field map. The Sync form returns a Task the caller
     * must observe itself, while both Async forms return a Completable that signals only
     * completion or an error, with no value.
     */
    Task<Void> updateDocumentFieldsSync(DocumentReference documentRef, Map<String, Object> pojo);

    Completable updateDocumentFieldsAsync(DocumentReference documentRef, Map<String, Object> pojo);

    Completable updateDocumentFieldsAsyncWithoutWaiting(DocumentReference documentRef, Map<String, Object> pojo);

    Completable sendMyselfToFirestore(long userId);

    /**
     * getUsers takes an ordered List and yields an ArrayList, while fetchMiniUserList takes a Set,
     * so it cannot be handed duplicate ids.
     */
    Single<ArrayList<User>> getUsers(List<Long> userIdList);

    Single<List<User>> fetchMiniUserList(Set<Long> userIdList);

    Completable updateUserOnlineStatusAsync(boolean isOnline);

    /**
     * Unlike updateUserOnlineStatusAsync, this form gives the caller no completion or error
     * signal.
     */
    void updateUserOnlineStatus(boolean isOnline);

    Single<TimeSolver> getTimeSolver();

    CollectionReference getUsersCollectionRef();

    DocumentReference getUserDocumentRef(long userId);

    ///////////////////////////////////////////////////////////////////////////
    // Conversation Interface
    ///////////////////////////////////////////////////////////////////////////
    Single<Conversation> createConversation(List<Long> userIdList);

    /**
     * A bare null as the id argument does not compile, since it matches this String[] overload and
     * the List<Long> one equally; the same holds for the other List/String[] pairs below.
     */
    Single<Conversation> createConversation(String[] userIdList);

    Single<Conversation> createConversation(String title, String description, List<Long> userIdList);
    Single<Conversation> createConversation(String title, String description, String[] userIdList);

    Single<List<Conversation>> checkConversationExistsWithParticipants(List<Long> participantsIdList);

    Single<List<Conversation>> checkConversationExistsWithParticipants(String[] participantsIdList);

    Single<List<Conversation>> prepareConversationList(List<Conversation> conversationList);

    Single<List<Conversation>> getConversationList();

    /**
     * Overloads differ by arity and types. getConversationList(20) resolves to the single-long
     * overload, since an int widens to long. (start, 20) picks this one, and (userId, start, 20)
     * picks the three-argument form.
     */
    Single<List<Conversation>> getConversationList(long startTime, int limit);

    Single<List<Conversation>> getConversationList(long userId, long startTime, int limit);

    Single<List<Conversation>> getConversationList(long limit);

    Single<Conversation> getConversation(String conversationId);

    Single<Conversation> prepareConversation(Conversation conversation);

    CollectionReference getConversationsCollectionRef();

    DocumentReference getConversationDocumentRef(String conversationId);

    Completable updateConversationRead(Conversation conversation);

    Completable updateConversationRead(long userId, Conversation conversation);

    /**
     * The most explicit read update: the user, conversation id and read time in ms are given
     * directly instead of being taken from a Conversation.
     */
    Completable updateConversationRead(long userId, String conversationId, long readTimeMs);

    Single<Conversation> reJoinConversation(Conversation conversation, long myUserId);

    Completable deleteConversation(String conversationId);

    Completable deleteMessageList(String conversationId, List<Message> messageList);

    Completable deleteMessage(String conversationId, String messageId);

    Single<Long> updateConversationTypingStatus(String conversationId, boolean isTyping);

    /**
     * Takes two id lists, the ids to add and userIdsInFirestore; the overload below differs only
     * in taking that third parameter as String[].
     */
    Single<Conversation> addParticipantListToConversation(String conversationId,
                                              List<Long> userIdList,
                                              List<Long> userIdsInFirestore);

    Single<Conversation> addParticipantListToConversation(String conversationId,
                                                          List<Long> userIdList,
                                                          String[] userIdsInFirestore);

    ///////////////////////////////////////////////////////////////////////////
    // Message Interface
    ///////////////////////////////////////////////////////////////////////////

    Single<Message> createTextMessage(String conversationId, List<Long> allUserIdList, long sender,
                                  String text, MessageStateHolder stateHolder);

    /**
     * Mirrors createTextMessage but carries an Image instead of text; both take the full member id
     * list, the sender id and a state holder.
     */
    Single<Message> createImageMessage(String conversationId, List<Long> allUserIdList, long sender,
                                   Image image, MessageStateHolder stateHolder);

    Single<Message> getMessage(String conversationId, String messageId);

    Single<List<Message>> getMessageList(String conversationId, long startTime, int limit);

    Single<List<Message>> getMessageList(String conversationId, long startTime, long endTime, int limit);

    /**
     * The three-argument overload below differs only in leaving out the createAndNotify flag.
     */
    Single<Message> prepareMessage(String conversationId, Message message, boolean newMessage, boolean createAndNotify);

    Single<Message> prepareMessage(String conversationId, Message message, boolean newMessage);

    CollectionReference getMessagesCollectionRef(String conversationId);

    DocumentReference getMessageDocumentRef(String conversationId, String messageId);

    Single<Long> getConversationReadTime(long userId, Conversation conversation);

    Single<Long> getConversationReadTime(Conversation conversation);

    ///////////////////////////////////////////////////////////////////////////
    // Group Chat Message Interface
    ///////////////////////////////////////////////////////////////////////////
    Single<GroupChatMessage> createGroupChatMessage(String groupChatId,
                                                    String text,
                                                    long pageId,
                                                    long senderId,
                                                    long createdAt,
                                                    GroupChatMessageStateHolder stateHolder);

    Single<List<GroupChatMessage>> getGroupChatMessages(Long pageId,
                                                        Long groupId,
                                                        String sort, int limit,
                                                        @Nullable Long timeMs);

    CollectionReference getGroupChatMessagesCollectionRef(long groupId);

    DocumentReference getGroupChatMessageDocumentRef(long messageId);

    CollectionReference getGroupChatsCollectionRef(long groupId);

    /**
     * Mind the parameter order: the single form takes the message first and pageId second, while
     * the list form below takes pageId first.
     */
    Single<GroupChatMessage> prepareGroupChatMessage(GroupChatMessage message, long pageId);

    Single<List<GroupChatMessage>> prepareGroupChatMessages(long pageId, List<GroupChatMessage> messageList);

    Single<String> getGroupChatId(Long pageId, @Nullable Long userId1, @Nullable Long userId2);
    Single<String> getGroupChatId(Long pageId, @Nullable Long userId1, @Nullable Long userId2, @Nullable Long userId3);
    Single<String> getGroupChatId(Long pageId, @Nullable Long userId1, @Nullable Long userId2, @Nullable Long userId3, @Nullable Long userId4);

    ///////////////////////////////////////////////////////////////////////////
    // Chat Attendee Interface
    ///////////////////////////////////////////////////////////////////////////

    Single<List<MiniAttendee>> fetchChatAttendeeUserList(long pageId, Long... eventIdEventUserIds);
    /**
     * A Set argument selects this overload. A call with only pageId binds to the varargs form
     * above, receiving an empty array.
     */
    Single<List<MiniAttendee>> fetchChatAttendeeUserList(long pageId, Set<Long> userIdSet);
    Single<MiniAttendee> getMiniAttendee(long pageId, long userId);

    /**
     * Returns an ArrayList, unlike the List returned by the fetch overloads.
     */
    Single<ArrayList<MiniAttendee>> getMiniAttendees(long pageId, List<Long> userIdList);

}
