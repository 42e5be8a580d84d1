/*
 * Each Realm handle works on a RealmStore shared by every handle on the same database path; that
 * store holds the objects and the write lock. A handle is usable from getDefaultInstance until its
 * matching close, and writes must sit between beginTransaction and commitTransaction or
 * cancelTransaction.
 */
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for io.realm.Realm (Realm Java, whose native library only runs on Android devices): an
 * in-memory object store, one per database file path (the app's files dir and the configuration
 * name), with the members the app calls. Instances are cached per thread and counted, as Realm's
 * are; write transactions are serialized across threads.
 */
public class Realm implements Closeable {

    private static final ThreadLocal<Realm> CACHED = new ThreadLocal<>();
    private static File filesDir;
    private static RealmConfiguration defaultConfiguration;

    private final RealmStore store;
    private int references = 1;
    private boolean inTransaction;

    private Realm(RealmStore store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        filesDir = context.getApplicationContext() != null
                ? context.getApplicationContext().getFilesDir() : context.getFilesDir();
        if (defaultConfiguration == null) defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        defaultConfiguration = configuration;
    }

    private static synchronized RealmStore defaultStore() {
        if (filesDir == null || defaultConfiguration == null)
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        return RealmStore.forPath(new File(filesDir, defaultConfiguration.getRealmFileName()).getAbsolutePath());
    }

    public static Realm getDefaultInstance() {
        RealmStore store = defaultStore();
        Realm cached = CACHED.get();
        if (cached != null && cached.store == store) {
            cached.references++;
            return cached;
        }
        Realm realm = new Realm(store);
        CACHED.set(realm);
        return realm;
    }

    public boolean isClosed() {
        return references <= 0;
    }

    @Override
    public void close() {
        if (references <= 0) return;
        if (--references == 0) {
            if (inTransaction) cancelTransaction();
            if (CACHED.get() == this) CACHED.remove();
        }
    }

    /**
     * Only closing is checked: Realm throws when an instance is used from a thread other than the
     * one that opened it, but this stub lets any thread use it.
     */
    private void checkOpen() {
        if (isClosed()) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }

    private void checkInTransaction() {
        if (!inTransaction)
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
    }

    // ---------------------------------------------------------------- transactions

    public boolean isInTransaction() {
        return inTransaction;
    }

    public void beginTransaction() {
        checkOpen();
        if (inTransaction) throw new IllegalStateException("The Realm is already in a write transaction");
        store.writeLock.lock();
        inTransaction = true;
        store.begin();
    }

    public void commitTransaction() {
        checkInTransaction();
        List<Runnable> calls = store.commit();
        inTransaction = false;
        store.writeLock.unlock();
        RealmStore.deliver(calls);
    }

    public void cancelTransaction() {
        checkInTransaction();
        store.rollback();
        inTransaction = false;
        store.writeLock.unlock();
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (inTransaction) cancelTransaction();
            throw e;
        }
    }

    /**
     * Runs the transaction at once, on its own instance of this database, then calls onSuccess or
     * onError: the calling thread waits for the write lock as Realm's background writer would.
     */
    public RealmAsyncTask executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess,
                                                 Transaction.OnError onError) {
        checkOpen();
        // Unlike Realm, which runs the transaction on a background thread and calls onSuccess or
        // onError later on the caller's looper thread, this stub has finished both the work and
        // the callback before it returns.
        Realm background = new Realm(store);
        Throwable failure = null;
        try {
            background.executeTransaction(transaction);
        } catch (Throwable e) {
            failure = e;
        } finally {
            background.close();
        }
        if (failure == null) {
            if (onSuccess != null) onSuccess.onSuccess();
        } else if (onError != null) {
            onError.onError(failure);
        }
        return () -> false;
    }

    // ---------------------------------------------------------------- objects

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    RealmStore store() {
        return store;
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        checkHasPrimaryKey(object);
        return store.copyOrUpdate(object, new IdentityHashMap<>());
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        checkInTransaction();
        List<E> out = new ArrayList<>();
        if (objects == null) return out;
        Map<Object, Object> done = new IdentityHashMap<>();
        for (E object : objects) {
            checkHasPrimaryKey(object);
            out.add(store.copyOrUpdate(object, done));
        }
        return out;
    }

    /** Only objects with a primary key can update a stored one. */
    private static void checkHasPrimaryKey(Object object) {
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        if (RealmStore.primaryKey(object.getClass()) == null)
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
    }

    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        checkOpen();
        if (realmObject == null) throw new IllegalArgumentException("Null objects cannot be copied from Realm.");
        return store.detach(realmObject, new IdentityHashMap<>());
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        checkOpen();
        List<E> out = new ArrayList<>();
        if (realmObjects == null) return out;
        Map<Object, Object> done = new IdentityHashMap<>();
        for (E object : realmObjects) out.add(store.detach(object, done));
        return out;
    }

    public void deleteAll() {
        checkInTransaction();
        store.deleteAll();
    }

    /** Listeners on the Realm itself: the app adds none, so there are none to remove. */
    public void removeAllChangeListeners() {
        checkOpen();
    }

    /** The work of one write transaction. */
    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }
}
