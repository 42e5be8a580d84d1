/*
 * Builds outgoing chat messages stamped from the chat clock, composes dotted Firestore field paths
 * and maps for per-member actions, and turns query snapshots into typed objects. The async
 * builders first await ChatHelper.correctServerDiffAsync and only then read
 * ChatHelper.getNowForChat, so the clock is read after that step completes. Action entries sit
 * under action_map, keyed by the member id as a string, with result and taken_at sub-maps keyed by
 * action type. The getDesiredAction readers look entries up with the same key form. Page sizes for
 * conversations and messages are exposed as constants.
 */
package com.zalviren.carbon.provider.helper;

import androidx.annotation.Nullable;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.chatkit.Message;
import com.zalviren.carbon.model.chatkit.entity.Action;
import com.zalviren.carbon.model.chatkit.entity.ActionListener;
import com.zalviren.carbon.model.entity.GroupChatMessage;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.helper.ResourceHelper;
import com.drarerex.frame.provider.utils.ListUtils;
import com.drarerex.frame.provider.utils.TextUtilsFrame;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirestoreHelper {
    public static final int CONVERSATION_PER_PAGE = 10;
    public static final int MESSAGE_PER_PAGE = 10;
    private static final String TAG = "FirestoreHelper";

    /**
     * createdAt and updatedAt share one reading of the chat clock, so a new message starts with
     * equal values.
     */
    private static GroupChatMessage createBaseGroupChatMessage(String chatId, long senderId) {
        long currentTime = ChatHelper.getNowForChat();
        GroupChatMessage message = new GroupChatMessage();
        message.setAttendeeId(senderId);
        message.setChatId(chatId);
        message.setCreatedAt(currentTime);
        message.setDeletedAt(-1);
        message.setUpdatedAt(currentTime);
        return message;
    }

    public static Single<GroupChatMessage> createBaseGroupChatMessageAsync(String chatId, long senderId) {
        // Single.fromCallable defers the work, so the message and its timestamp are built only
        // after correctServerDiffAsync completes.
        return ChatHelper.correctServerDiffAsync()
                .andThen(Single.fromCallable(() -> createBaseGroupChatMessage(chatId, senderId)));
    }

    /**
     * The id joins sender id and creation time with an underscore, e.g. sender 42 at 1700000000000
     * gives 42_1700000000000. Each recipient list gets its own ArrayList copy of otherMembersIds,
     * so editing one list later changes neither the others nor the caller's list.
     */
    private static Message createBaseMessage(long senderId, int type, List<Long> otherMembersIds) {
        long currentTime = ChatHelper.getNowForChat();
        Message message = new Message();
        message.setId(FirestoreHelper.getDynamicId(senderId, currentTime));
        message.setSenderId(senderId);
        message.setType(type);
        message.setCreatedAt(currentTime);
        message.setUpdatedAt(currentTime);
        message.setNotDeletedList(new ArrayList<>(otherMembersIds));
        message.setNotReceivedIds(new ArrayList<>(otherMembersIds));
        message.setNotReadIds(new ArrayList<>(otherMembersIds));
        message.setUser(ChatUserHelper.fromId(senderId));
        return message;
    }

    /**
     * Deferred the same way as createBaseGroupChatMessageAsync, so the id and timestamps come from
     * the clock read after the correction step.
     */
    public static Single<Message> createBaseMessageAsync(long senderId, int type, List<Long> otherMemberIds) {
        return ChatHelper.correctServerDiffAsync()
                .andThen(Single.fromCallable(() -> createBaseMessage(senderId, type, otherMemberIds)));
    }

    ///////////////////////////////////
    // Actions
    ///////////////////////////////////

    public static String getActionMapPath(long memberId) {
        // Dotted path of one member's entry, e.g. member 7 gives action_map.7.
        return TextUtilsFrame.join(".", "action_map", String.valueOf(memberId));
    }

    public static String getAttachmentImageText() {
        return ResourceHelper.getString(R.string.atlas_message_preview_image);
    }

    public static String getAttachmentLocationText() {
        return ResourceHelper.getString(R.string.atlas_message_preview_location);
    }

    public static String getAttachmentVideoChatText() {
        return ResourceHelper.getString(R.string.one_on_one_video_chat_title);
    }

    @Nullable
    public static <T extends ActionListener> Action getDesiredAction(T target, long myId) {
        // Keys are member ids as strings, matching those written by prepareActionListForType and
        // getActionMapPath. Returns null when this member has no entry.
        return target.getActionMap().get(String.valueOf(myId));
    }

    /**
     * Null when the member has no action. Otherwise it returns the value stored under actionType
     * in the action's result map, which is null when that type is absent.
     */
    public static <T extends ActionListener> Object getDesiredActionResult(T target, long myId, String actionType) {
        Action action = getDesiredAction(target, myId);
        if (action != null) {
            return action.getResult().get(actionType);
        }
        return null;
    }

    @Nullable
    public static <T extends ActionListener> Object getDesiredActionTakenAt(T target, long myId, String actionType) {
        Action action = getDesiredAction(target, myId);
        if (action != null) {
            return action.getTakenAt().get(actionType);
        }
        return null;
    }

    public static String getDynamicId(long senderId, long currentTimeMillis) {
        return TextUtilsFrame.join("_",
                String.valueOf(senderId),
                String.valueOf(currentTimeMillis));
    }

    /**
     * Returns a possibly empty list, never null. A null snapshot, documents that do not exist and
     * documents toObject cannot convert are all skipped.
     */
    public static <T> List<T> getList(Class<T> inputClass, QuerySnapshot documentSnapshots) {
        List<T> list = new ArrayList<>();
        if (documentSnapshots != null) {
            for (DocumentSnapshot documentSnapshot : documentSnapshots.getDocuments()) {
                if (documentSnapshot.exists()) {
                    T object = FirestoreHelper.toObject(inputClass, documentSnapshot);
                    if (object != null) {
                        list.add(object);
                    }
                }
            }
        }
        return list;
    }

    public static String getMeetingResponsePath() {
        // Gives meeting.is_responded.
        return TextUtilsFrame.join(".", "meeting", "is_responded");
    }

    /**
     * Forwards each change to callback in the order the snapshot reports them. A null snapshot or
     * an empty change list calls nothing.
     */
    public static void initDocumentChangeList(QuerySnapshot documentSnapshots,
                                              DocumentChangeListener callback) {
        if (documentSnapshots != null) {
            List<DocumentChange> documentChangeList = documentSnapshots.getDocumentChanges();
            if (ListUtils.isNotEmptyCollection(documentChangeList)) {
                for (DocumentChange documentChange : documentChangeList) {
                    callback.onDocumentChange(documentChange);
                }
            }
        }
    }

    /**
     * Shortcut that records false as the action result.
     */
    @Deprecated
    public static Action prepareActionForType(long memberId, String actionType, long currentTime) {
        return prepareActionForType(memberId, actionType, currentTime, false);
    }

    @Deprecated
    public static Map<String, Action> prepareActionListForType(List<Long> memberIds, String actionType, long currentTime) {
        return prepareActionListForType(memberIds, actionType, currentTime, false);
    }

    /**
     * Writes false as the result; the five-argument overload shows the keys written.
     */
    public static void putActionForType(HashMap<String, Object> paramMap, long memberId, String actionType, long currentTime) {
        putActionForType(paramMap, memberId, actionType, currentTime, false);
    }

    public static void putActionListForType(Map<String, Object> paramMap, List<Long> memberIds,
                                            String actionType, long currentTime) {
        putActionListForType(paramMap, memberIds, actionType, currentTime, false);
    }

    @Nullable
    public static <T> T toObject(Class<T> inputClass, DocumentSnapshot documentSnapshot) {
        try {
            return documentSnapshot.toObject(inputClass);
        } catch (Exception e) {
            Logger.e(TAG, "toObject: inputClass: " + inputClass, e);
        }
        return null;
    }

    ///////////////////////////////////
    // Helper Methods
    ///////////////////////////////////

    @Deprecated
    public static Action prepareActionForType(long memberId, String actionType, long currentTime, boolean value) {
        Action action = new Action();
        action.setMemberId(memberId);
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put(actionType, value);
        action.setResult(resultMap);
        Map<String, Object> takenAtMap = new HashMap<>();
        takenAtMap.put(actionType, currentTime);
        action.setTakenAt(takenAtMap);
        return action;
    }

    @Deprecated
    public static Map<String, Action> prepareActionListForType(List<Long> memberIds, String actionType, long currentTime,
                                                               boolean value) {
        // A repeated id in memberIds replaces the earlier entry under the same key.
        Map<String, Action> actionMap = new HashMap<>();
        for (Long memberId : memberIds) {
            actionMap.put(String.valueOf(memberId), prepareActionForType(memberId, actionType, currentTime, value));
        }
        return actionMap;
    }

    public static void putActionForType(Map<String, Object> paramMap, long memberId, String actionType,
                                        long currentTime, boolean value) {
        // Writes three flat keys with dotted names. For example, member 7 with type read gives
        // action_map.7.member_id = 7, action_map.7.result.read = value and
        // action_map.7.taken_at.read = currentTime. In a Firestore update such dotted keys address
        // nested fields, so other members and action types are left as they are.
        paramMap.put(TextUtilsFrame.join(".", FirestoreHelper.getActionMapPath(memberId), "member_id"), memberId);
        paramMap.put(TextUtilsFrame.join(".", FirestoreHelper.getActionMapPath(memberId), "result", actionType), value);
        paramMap.put(TextUtilsFrame.join(".", FirestoreHelper.getActionMapPath(memberId), "taken_at", actionType), currentTime);
    }

    public static void putActionListForType(Map<String, Object> paramMap, List<Long> memberIds,
                                            String actionType, long currentTime, boolean value) {
        // All members get the same value and time; a repeated id rewrites the same three keys.
        for (Long memberId : memberIds) {
            putActionForType(paramMap, memberId, actionType, currentTime, value);
        }
    }

    ///////////////////////////////////
    // Interfaces
    ///////////////////////////////////

    public interface DocumentChangeListener {
        /**
         * Called once per document change by initDocumentChangeList.
         */
        void onDocumentChange(DocumentChange documentChange);
    }
}
