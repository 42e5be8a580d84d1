package io.realm;

/**
 * Stand-in for io.realm.DynamicRealm (Realm Java): only the parameter type of
 * RealmMigration.migrate; the in-memory stand-in never migrates.
 */
public class DynamicRealm {
    private DynamicRealm() {
    }
}
