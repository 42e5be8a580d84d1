package io.realm;

/**
 * Stand-in for io.realm.RealmChangeListener (Realm Java): called after a commit that changed the
 * watched object or results.
 */
public interface RealmChangeListener<T> {
    void onChange(T t);
}
