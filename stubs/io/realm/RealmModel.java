package io.realm;

/**
 * Stand-in for io.realm.RealmModel (Realm Java): the marker of the classes the store keeps.
 */
public interface RealmModel {
}
