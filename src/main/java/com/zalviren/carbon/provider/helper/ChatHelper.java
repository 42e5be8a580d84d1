/*
 * Keeps a process-wide clock offset DIFF, in seconds, between the Firestore server and the device,
 * and uses it to turn chat times into device time and back. correctServerDiffAsync asks
 * Firestore's time solver only while isTimeValid is false, and setTimeNotValid forces a new fetch.
 * When the offset moves more than THRESHOLD seconds from the last posted value, an
 * UpdateChatUIEvent is posted. It also builds conversation names, sorted member uid lists and
 * Firestore field paths.
 */
package com.zalviren.carbon.provider.helper;

import com.zalviren.carbon.R;
import com.zalviren.carbon.core.CarbonApp;
import com.zalviren.carbon.model.chatkit.Conversation;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.model.event.UpdateChatUIEvent;
import com.zalviren.carbon.provider.manager.firestore.FirestoreInteractor;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.google.firebase.Timestamp;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.helper.ResourceHelper;
import com.drarerex.frame.provider.network.error.exception.NoConnectionException;
import com.drarerex.frame.provider.utils.DateHelper;
import com.drarerex.frame.provider.utils.NetworkUtil;
import com.drarerex.frame.provider.utils.TextUtilsFrame;
import com.drarerex.frame.provider.widget.FrameCompletableObserver;
import com.drarerex.frame.view.base.BasePresenterImpl;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ChatHelper {

    private static final String TAG = "ChatHelper";
    /**
     * DIFF is server time minus device time, in seconds. LAST_DIFF is the DIFF that last triggered
     * a UI event. Both start at 0.
     */
    private static long DIFF;
    private static long LAST_DIFF;
    private static boolean isTimeValid;
    public static final long SERVER_TIMEOUT = 110;
    /**
     * The threshold is compared with the absolute change in DIFF, in seconds, inside
     * setTimeIsValid.
     */
    private static long THRESHOLD = SERVER_TIMEOUT;

    public static void correctServerDiff() {
        // Fire-and-forget: FrameCompletableObserver receives the result or error.
        correctServerDiffAsync().subscribe(new FrameCompletableObserver());
    }

    public static Completable correctServerDiffAsync() {
        return Single.<FirestoreInteractor>create(emitter -> {
            // When offline, the Single fails with NoConnectionException and Firestore is never
            // asked.
            if (!NetworkUtil.isConnected()) {
                emitter.onError(new NoConnectionException());
                return;
            }
            // The flatMap below checks isTimeValid at emission time and completes at once if it is
            // already set, skipping the Firestore call.
            emitter.onSuccess(CarbonApp.getInstance().getAppComponent().firestoreInteractor());
        }).flatMapCompletable(firestoreInteractor -> isTimeValid ? Completable.complete() :
                firestoreInteractor.getTimeSolver()
                        .flatMapCompletable(timeSolver -> {
                            long userTimestamp = timeSolver.getUserTimestamp();

                            Timestamp timestamp = timeSolver.getTimestamp();
                            if (timestamp != null) {
                                Date serverDate = timestamp.toDate();
                                // The offset is the server time (converted through
                                // DateHelper.toDateInZone for Etc/UTC, in seconds) minus the
                                // solver's userTimestamp. Server 1000 and user 990 give DIFF 10. A
                                // null timestamp leaves DIFF and the flag unchanged.
                                setTimeIsValid(DateHelper.toDateInZone(serverDate.getTime() / 1000, "Etc/UTC").getTime() / 1000 - userTimestamp);
                            }
                            return Completable.complete();
                        }))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Single<String> getConversationNameAsync(final Conversation conversation) {
        return Single.create(new SingleOnSubscribe<String>() {
            @Override
            public void subscribe(SingleEmitter<String> emitter) throws Exception {

                // More than two members gives the group placeholder with the member count.
                // Otherwise the name is the first member other than the current user; an unknown
                // user gives the generic conversation string, and no other member gives "".
                List<Long> memberIds = conversation.getMemberIds();
                int size = memberIds.size();
                if (size > 2) {
                    emitter.onSuccess(ResourceHelper.getFormattedString(R.string.group_chat_holder, size));
                } else {
                    long currentUserId = SessionManager.getCurrentUser().getId();
                    for (Long id : memberIds) {
                        // The Long is unboxed against a long, so this compares values, not
                        // references.
                        if (id != currentUserId) {
                            User user = UserHelper.getUser(id);
                            emitter.onSuccess(user != null ? user.getFullName() : ResourceHelper.getString(R.string.conversation));
                            return;
                        }
                    }
                    emitter.onSuccess("");
                }
            }
        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Date getDateForChat(long time) {
        // Subtracts DIFF to move a server time into device time. With DIFF 10, time 1000 gives a
        // date at 990 seconds.
        return DateHelper.toDateFromSeconds(time - DIFF);
    }

    public static String getLastMessageInnerFieldPath(final String fieldName) {
        // Builds a dotted path to a field nested under last_message.
        return TextUtilsFrame.join(".", "last_message", fieldName);
    }

    public static Single<List<String>> getMemberUids(final List<User> userMembers) {
        return Single.create(emitter -> {
            List<String> uids = new ArrayList<>();
            for (User user : userMembers) {
                String uid = user.getUid();
                if (TextUtilsFrame.isNotEmpty(uid)) {
                    uids.add(uid);
                } else {
                    // One member with an empty uid fails the whole Single with
                    // NullPointerException that names that user's id. An empty input list succeeds
                    // with an empty list.
                    emitter.onError(new NullPointerException("getMemberUids: uid is null for this userId: " + user.getId()));
                    return;
                }
            }
            // The uids are sorted ascending by String order, so the same members give the same
            // list whatever order they came in.
            Collections.sort(uids, (o1, o2) -> o1.compareTo(o2));
            emitter.onSuccess(uids);
        });
    }

    public static long getNowForChat() {
        // Adds DIFF to device now to get server time. With DIFF 10, device 990 gives 1000.
        return DateHelper.currentTimeSeconds() + DIFF;
    }

    public static Single<User> getUnknownUser(final long userId) {
        return Single.just(User.getUnknownUser(userId));
    }

    public static String getWithPrefix(final String uid) {
        // Prepends a fixed literal prefix to the uid.
        return TextUtilsFrame.join("", "asmrocks", uid);
    }

    private static synchronized void setTimeIsValid(long diff) {
        isTimeValid = true;
        DIFF = diff;
        long threshold = Math.abs(LAST_DIFF - DIFF);
        Logger.debug(TAG, "setTimeIsValid() called DIFF: " + DIFF + " threshold: " + threshold);
        // The change is measured from the last posted value, not the previous DIFF. With LAST_DIFF
        // 0, a DIFF of 200 posts and sets LAST_DIFF to 200. A later DIFF of 250 differs by only
        // 50, so nothing is posted.
        if (threshold > THRESHOLD) {
            LAST_DIFF = DIFF;
            BasePresenterImpl.getEventBusManager().post(new UpdateChatUIEvent());
        }
    }

    public static synchronized void setTimeNotValid() {
        Logger.debug(TAG, "setTimeNotValid() called");
        // DIFF is kept; only the next correctServerDiffAsync call will query Firestore again.
        isTimeValid = false;
    }

    public static void locationShow() {
    }
}
