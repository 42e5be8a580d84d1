package com.zalviren.carbon.provider.helper;

import com.drarerex.frame.provider.helper.Logger;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;

/**
 * No schema step is known between versions: a database that needs one is deleted and built
 * again (RealmInteractorImpl's fallback configuration), since everything in it comes back from
 * the backend.
 */
public class RealmMigrations implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        Logger.d("RealmMigrations", "migrate() called with: oldVersion = [" + oldVersion + "], newVersion = [" + newVersion + "]");
    }
}
