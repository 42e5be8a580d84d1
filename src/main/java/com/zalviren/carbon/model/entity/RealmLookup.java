package com.zalviren.carbon.model.entity;

import io.realm.Realm;
import io.realm.RealmModel;

/**
 * Finds an entity by id and hands back an unmanaged copy, so the result outlives the Realm that
 * found it. Null when no row has that id.
 */
final class RealmLookup {

    private RealmLookup() {
    }

    static <T extends RealmModel> T copyById(Realm realm, Class<T> clazz, long id) {
        T found = realm.where(clazz).equalTo("id", id).findFirst();
        return found != null ? realm.copyFromRealm(found) : null;
    }

    static <T extends RealmModel> T copyById(Class<T> clazz, long id) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return copyById(realm, clazz, id);
        }
    }
}
