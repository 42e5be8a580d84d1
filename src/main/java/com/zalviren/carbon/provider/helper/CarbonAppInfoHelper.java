/*
 * Static accessors for app settings read from resources (app id, Realm schema version, white-label
 * flag). It also keeps a persisted "opened before" flag in the default SharedPreferences. The FCM
 * token comes from FMS. updateNotificationFcmToken chains that token into the user interactor's
 * update call.
 */
package com.zalviren.carbon.provider.helper;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.zalviren.carbon.R;
import com.zalviren.carbon.core.CarbonApp;
import com.zalviren.carbon.provider.service.remote.fcm.FMS;
import com.drarerex.frame.provider.helper.AppInfoHelper;
import com.drarerex.frame.provider.helper.ResourceHelper;

import io.reactivex.Completable;
import io.reactivex.Single;

public class CarbonAppInfoHelper extends AppInfoHelper {

    private static final String STAG = "CarbonAppInfoHelper";
    private static final String PREF_KEY_APP_OPENED = "app_opened";

    public static int getAppId() {
        return ResourceHelper.getInteger(R.integer.app_id);
    }

    public static Single<String> getNotificationFcmToken() {
        return FMS.getFcmToken();
    }

    public static int getRealmSchemaVersion() {
        return ResourceHelper.getInteger(R.integer.realm_schema_version);
    }

    private synchronized static SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(CarbonApp.getInstance());
    }

    /**
     * Returns false until setOpenedBefore has run once on this install.
     */
    public synchronized static boolean isOpenedBefore() {
        return getSharedPreferences().getBoolean(PREF_KEY_APP_OPENED, false);
    }

    public synchronized static void setOpenedBefore() {
        // commit() writes synchronously, and both methods lock on the class, so a later
        // isOpenedBefore call sees true.
        getSharedPreferences().edit().putBoolean(PREF_KEY_APP_OPENED, true).commit();
    }

    public static boolean isWhiteLabel() {
        return ResourceHelper.getBoolean(R.bool.is_white_label);
    }

    /**
     * Sends the device's push token to the backend for the signed-in user.
     */
    public static Completable updateNotificationFcmToken() {
        // Nothing runs until subscription. A failure to get the token ends the Completable with
        // that error, and the update call is never made.
        return getNotificationFcmToken().flatMapCompletable(token -> CarbonApp.getInstance().getAppComponent()
                .userInteractor().updateNotificationKey(token));
    }
}
