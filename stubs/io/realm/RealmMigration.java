package io.realm;

/**
 * Stand-in for io.realm.RealmMigration (Realm Java): the migration the app's configuration names.
 * The in-memory stand-in keeps no stored schema, so it never calls it.
 */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
