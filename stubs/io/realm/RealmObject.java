package io.realm;

/**
 * Stand-in for io.realm.RealmObject (Realm Java): the base class of the app's models, with the
 * static helpers the app calls. A managed object is one the store holds; it stays valid until it
 * is deleted.
 */
public abstract class RealmObject implements RealmModel {

    public static <E extends RealmModel> boolean isValid(E object) {
        if (object == null) return false;
        RealmStore store = RealmStore.ownerOf(object);
        return store == null || store.isLive(object);
    }

    public static <E extends RealmModel> boolean isManaged(E object) {
        return RealmStore.ownerOf(object) != null;
    }

    public static <E extends RealmModel> void deleteFromRealm(E object) {
        RealmStore store = RealmStore.ownerOf(object);
        if (store == null) throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        if (!store.writeLock.isHeldByCurrentThread())
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        store.delete(object);
    }

    public static <E extends RealmModel> void addChangeListener(E object, RealmChangeListener<E> listener) {
        watch(object, listener);
    }

    public static <E extends RealmModel> void addChangeListener(E object, RealmObjectChangeListener<E> listener) {
        watch(object, listener);
    }

    /**
     * A listener added on a thread without a Looper is accepted here, and it later runs
     * synchronously on whatever thread delivers the commit's calls; Realm Java throws
     * IllegalStateException instead.
     */
    private static void watch(Object object, Object listener) {
        if (object == null) throw new IllegalArgumentException("Object should not be null");
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        RealmStore store = RealmStore.ownerOf(object);
        if (store == null) throw new IllegalArgumentException("Cannot add listener from this unmanaged RealmObject (created outside of Realm)");
        store.watch(object, listener);
    }

    public static <E extends RealmModel> void removeAllChangeListeners(E object) {
        RealmStore store = RealmStore.ownerOf(object);
        if (store == null) throw new IllegalArgumentException("Cannot remove listeners from this unmanaged RealmObject (created outside of Realm)");
        store.unwatchAll(object);
    }
}
