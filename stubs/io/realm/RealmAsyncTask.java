package io.realm;

/**
 * Stand-in for io.realm.RealmAsyncTask (Realm Java): what executeTransactionAsync returns. The
 * stand-in's transaction has run when it is returned, so there is nothing left to cancel.
 */
public interface RealmAsyncTask {
    boolean isCancelled();
}
