package io.realm;

/**
 * Stand-in for io.realm.ObjectChangeSet (Realm Java): what a RealmObjectChangeListener is told
 * about the change.
 */
public interface ObjectChangeSet {
    boolean isDeleted();
}
