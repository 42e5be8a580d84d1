/*
 * Reads Realtime Database nodes whose children are ordered by last_updated_at and hands each
 * record newer than a per-user, per-node mark kept in Realm to a caller's Completable handler.
 * addItemChangeListenersCompletable reads that mark, fetches the newer records once and handles
 * them as one batch or one by one. It then adds a ChangeListener for anything newer still. A
 * handler that succeeds moves the mark forward through setUserBoardToLocal. The static
 * registrations list is shared by every instance and thread; removeListeners detaches entries by
 * matching their reference paths.
 */
package com.zalviren.carbon.provider.manager.realtimedatabase;

import androidx.annotation.Nullable;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.model.entity.realtime.RealTime;
import com.zalviren.carbon.model.entity.realtime.UserBoard;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.helper.ResourceHelper;
import com.drarerex.frame.provider.widget.OnAsyncGetter;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Listens to the change boards of the Realtime Database. Each board node holds one record per
 * changed object, ordered by last_updated_at; the local user board remembers, per node and user,
 * the newest change already handled, so only newer records reach the handlers.
 */
public class RealTimeManager {

    private static final String TAG = RealTimeManager.class.getSimpleName();
    /**
     * Every query orders by and starts at this child key, and the board stores values on the same
     * scale, so startAt(board + 1) skips records already handled.
     */
    static final String ORDER_KEY = "last_updated_at";

    /**
     * Each live child listener together with the query it was added to. Adds happen in Firebase
     * callbacks and removals elsewhere, so every access holds this list's lock.
     */
    private static final List<Registration> registrations = new ArrayList<>();

    private final DatabaseReference databaseReference;

    public RealTimeManager() {
        this(false);
    }

    /**
     * The home screen's manager (realTimeUpdate) and the application's listen on the same root.
     */
    public RealTimeManager(boolean realTimeUpdate) {
        // Both constructors resolve the same root from the realtime_database_ref string resource.
        databaseReference = FirebaseDatabase.getInstance().getReference(ResourceHelper.getString(R.string.realtime_database_ref));
    }

    public DatabaseReference getDatabaseReference() {
        return databaseReference;
    }

    /**
     * Reads records as the base RealTime class and keeps listening after the first batch.
     */
    public static Completable addItemChangeListenersCompletable(DatabaseReference reference, Class<?> modelClass,
                                                                @Nullable OnAsyncGetter listChange, OnAsyncGetter itemChange,
                                                                User user, boolean impatient) {
        return addItemChangeListenersCompletable(reference, modelClass, RealTime.class, listChange, itemChange, user, impatient);
    }

    /**
     * Keeps listening after the first batch, since listenOnce is false.
     */
    public static Completable addItemChangeListenersCompletable(DatabaseReference reference, Class<?> modelClass,
                                                                Class<? extends RealTime> realtimeClass,
                                                                @Nullable OnAsyncGetter listChange, OnAsyncGetter itemChange,
                                                                User user, boolean impatient) {
        return addItemChangeListenersCompletable(reference, modelClass, realtimeClass, listChange, itemChange, user, impatient, false);
    }

    /**
     * Handles the records newer than the user's board: a first batch of several records goes to
     * listChange (when given) with the newest one, single records and every later change go to
     * itemChange. Each handled record moves the board forward. The Completable completes at once
     * (impatient) or once the first batch has been handled; with listenOnce nothing listens after
     * that batch.
     */
    public static Completable addItemChangeListenersCompletable(DatabaseReference reference, Class<?> modelClass,
                                                                Class<? extends RealTime> realtimeClass,
                                                                @Nullable OnAsyncGetter<Completable, RealTime> listChange,
                                                                OnAsyncGetter<Completable, RealTime> itemChange,
                                                                User user, boolean impatient, boolean listenOnce) {
        // Nothing runs until subscription, and each subscription reads the board again and adds
        // its own listener. Subscribing twice therefore leaves two listeners on the node.
        return Completable.create(emitter -> {
            // user must not be null; its id keys the board.
            long userId = user.getId();
            // Reads Realm synchronously on the subscribing thread; 0 when this user has no board
            // for this node.
            long since = getBoard(reference, userId);
            // With a board of 1000 this reads records whose last_updated_at is 1001 or more; with
            // no board it reads from 1.
            reference.orderByChild(ORDER_KEY).startAt(since + 1).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    List<DataSnapshot> batch = new ArrayList<>();
                    // Starting from the board means an empty read keeps the later query at since +
                    // 1.
                    long newest = since;
                    for (DataSnapshot child : snapshot.getChildren()) {
                        batch.add(child);
                        RealTime realTime = child.getValue(realtimeClass);
                        // Children that do not convert still join the batch; handleCompletable
                        // completes them without calling a handler.
                        if (realTime != null) {
                            newest = Math.max(newest, realTime.getLastUpdatedAt());
                        }
                    }
                    List<Completable> tasks = new ArrayList<>();
                    // With two or more records and a listChange handler, only the last child, the
                    // newest by the order key, is handed over, and its timestamp moves the board
                    // past the whole batch. For example, records at 1001, 1002 and 1005 give
                    // listChange the 1005 record and a board of 1005. One record, or no
                    // listChange, sends each child to itemChange in order.
                    if (batch.size() > 1 && listChange != null) {
                        tasks.add(handleCompletable(reference, batch.get(batch.size() - 1), realtimeClass, listChange, userId));
                    } else {
                        for (DataSnapshot child : batch) {
                            tasks.add(handleCompletable(reference, child, realtimeClass, itemChange, userId));
                        }
                    }
                    if (!listenOnce) {
                        // Later changes: whatever is newer than this batch.
                        Query query = reference.orderByChild(ORDER_KEY).startAt(newest + 1);
                        ChangeListener listener = new ChangeListener(reference, modelClass, realtimeClass, itemChange, userId);
                        query.addChildEventListener(listener);
                        // The string form of the reference is kept because removeListeners matches
                        // on it.
                        synchronized (registrations) {
                            registrations.add(new Registration(reference.toString(), query, listener));
                        }
                    }
                    // handleCompletable turns handler failures into completion, so merge completes
                    // once every task has ended, at once for an empty batch. In impatient mode the
                    // emitter has already completed and nothing more is signalled.
                    Completable.merge(tasks).subscribe(() -> {
                        if (!impatient) {
                            emitter.onComplete();
                        }
                    });
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    // tryOnError does nothing when the emitter has already terminated, as it has
                    // in impatient mode, instead of routing the error to RxJava's global handler.
                    emitter.tryOnError(error.toException());
                }
            });
            // Impatient mode completes as soon as the read has been started, before any record is
            // handled.
            if (impatient) {
                emitter.onComplete();
            }
        });
    }

    /**
     * Fire-and-forget for listener callbacks: nobody waits, and failures are already logged and
     * swallowed.
     */
    private static void handle(DatabaseReference reference, DataSnapshot snapshot, Class<? extends RealTime> realtimeClass,
                               OnAsyncGetter handler, long userId) {
        handleCompletable(reference, snapshot, realtimeClass, handler, userId).subscribe();
    }

    /**
     * The raw OnAsyncGetter result is cast, so the handler must return a Completable or this call
     * throws ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private static Completable handleCompletable(DatabaseReference reference, DataSnapshot snapshot,
                                                 Class<? extends RealTime> realtimeClass, OnAsyncGetter handler, long userId) {
        RealTime realTime = snapshot.getValue(realtimeClass);
        if (realTime == null) {
            return Completable.complete();
        }
        // onGet runs now, when the task is built, not when it is subscribed; for a batch every
        // handler is called before merge subscribes.
        Completable task = (Completable) handler.onGet(realTime);
        // The board moves only after the handler completes, and errors are logged and then
        // swallowed so one record cannot fail the rest. If 1001 fails and 1002 succeeds, the board
        // becomes 1002 and 1001 is not read again. A lone failure leaves the board in place, so
        // the record is read again the next time listeners are added.
        return task.doOnComplete(() -> setUserBoardToLocal(reference, realTime.getLastUpdatedAt(), userId))
                .doOnError(e -> Logger.e(TAG, "handle: " + reference, e))
                .onErrorComplete();
    }

    /**
     * The board id is the user id, "@", then the reference's string form, so each user keeps a
     * separate mark per node.
     */
    private static String getBoardKey(DatabaseReference reference, long userId) {
        return userId + "@" + reference.toString();
    }

    /**
     * Opens a Realm instance on the calling thread, and try-with-resources closes it after the
     * read.
     */
    private static long getBoard(DatabaseReference reference, long userId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            UserBoard board = realm.where(UserBoard.class).equalTo("id", getBoardKey(reference, userId)).findFirst();
            return board != null ? board.getTimestamp() : 0;
        }
    }

    /**
     * Marks every change of the node up to timestamp as handled for the user. The board never
     * moves back.
     */
    public static void setUserBoardToLocal(DatabaseReference reference, long timestamp, long userId) {
        String key = getBoardKey(reference, userId);
        try (Realm realm = Realm.getDefaultInstance()) {
            // executeTransaction runs synchronously on this thread before the instance is closed.
            realm.executeTransaction(transaction -> {
                UserBoard board = transaction.where(UserBoard.class).equalTo("id", key).findFirst();
                // A first board takes the given timestamp as it is. An existing board of 500 given
                // 300 stays at 500.
                if (board == null) {
                    board = new UserBoard();
                    board.setId(key);
                    board.setTimestamp(timestamp);
                    transaction.copyToRealmOrUpdate(board);
                } else if (board.getTimestamp() < timestamp) {
                    board.setTimestamp(timestamp);
                }
            });
        }
    }

    /**
     * The Realm read is deferred until subscription and runs on the subscribing thread.
     */
    public static Single<Long> getUserBoardFromLocal(DatabaseReference reference, long userId) {
        return Single.fromCallable(() -> getBoard(reference, userId));
    }

    /**
     * Conversion is deferred to subscription. A snapshot with no value makes the Single fail,
     * since RxJava 2 rejects null from fromCallable.
     */
    public static <T> Single<T> getObject(DataSnapshot snapshot, Class<T> cls) {
        return Single.fromCallable(() -> snapshot.getValue(cls));
    }

    /**
     * An empty node and a refused read leave the local data as it is; the caller goes on.
     */
    public static boolean isAcceptableError(Throwable throwable) {
        // instanceof also accepts subclasses of these two types.
        return throwable instanceof NoSuchElementException || throwable instanceof DatabaseException;
    }

    /**
     * Stops the listeners on the event's dependent nodes.
     */
    public static void removeChildEventDependentReferences(long eventId) {
        // For event 42 this matches paths ending in /event_dependent/42 or containing
        // /event_dependent/42/.
        removeListeners("/event_dependent/" + eventId);
    }

    /**
     * Stops every listener on a node of the event.
     */
    public static void removeChildEventReferences(long eventId) {
        // For event 42 this matches paths containing /42/ or ending in /42, which covers the
        // dependent nodes too; a path ending in /420 does not match.
        removeListeners("/" + eventId);
    }

    /**
     * Removing through the iterator avoids ConcurrentModificationException. Each match is detached
     * from its Firebase query before being dropped from the list.
     */
    private static void removeListeners(String pathPart) {
        synchronized (registrations) {
            Iterator<Registration> iterator = registrations.iterator();
            while (iterator.hasNext()) {
                Registration registration = iterator.next();
                // The trailing "/" keeps a prefix such as /42 from matching /420/; the endsWith
                // check covers a node that is exactly the event's own path.
                if (registration.path.contains(pathPart + "/") || registration.path.endsWith(pathPart)) {
                    registration.query.removeEventListener(registration.listener);
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Hands each change after the first batch to the item handler.
     */
    private static final class ChangeListener implements ChildEventListener {
        private final DatabaseReference reference;
        /**
         * Only used to name the model in the cancellation log.
         */
        private final Class<?> modelClass;
        private final Class<? extends RealTime> realtimeClass;
        private final OnAsyncGetter<Completable, RealTime> itemChange;
        private final long userId;

        ChangeListener(DatabaseReference reference, Class<?> modelClass, Class<? extends RealTime> realtimeClass,
                       OnAsyncGetter<Completable, RealTime> itemChange, long userId) {
            this.reference = reference;
            this.modelClass = modelClass;
            this.realtimeClass = realtimeClass;
            this.itemChange = itemChange;
            this.userId = userId;
        }

        /**
         * Goes through handle, so the board moves forward and errors are swallowed exactly as for
         * the first batch.
         */
        private void onChange(DataSnapshot snapshot) {
            handle(reference, snapshot, realtimeClass, itemChange, userId);
        }

        @Override
        public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
            onChange(snapshot);
        }

        @Override
        public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            // A changed child is handled again, and a newer last_updated_at moves the board with
            // it.
            onChange(snapshot);
        }

        /**
         * Removals are ignored; the board and local data stay as they are.
         */
        @Override
        public void onChildRemoved(DataSnapshot snapshot) {
        }

        /**
         * Moves are ignored as well.
         */
        @Override
        public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
        }

        @Override
        public void onCancelled(DatabaseError error) {
            // Cancellation is only logged; the registration stays in the list until
            // removeListeners matches it.
            Logger.e(TAG, "addItemChangeListenersCompletable: " + modelClass.getSimpleName(), error.toException());
        }
    }

    /**
     * Links a listener to the exact query it was added to, since detaching needs that query. path
     * holds the reference's string form for matching.
     */
    private static final class Registration {
        final String path;
        final Query query;
        final ChildEventListener listener;

        Registration(String path, Query query, ChildEventListener listener) {
            this.path = path;
            this.query = query;
            this.listener = listener;
        }
    }
}
