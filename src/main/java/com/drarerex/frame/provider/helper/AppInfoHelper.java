package com.drarerex.frame.provider.helper;

import android.content.pm.PackageManager;

import com.drarerex.frame.core.FrameApp;

import java.util.Locale;

/**
 * Facts about the installed app and the device.
 */
public class AppInfoHelper {

    private static final String TAG = "AppInfoHelper";

    /** The versionName of the installed package, or "" when unknown. */
    public static String getVersionName() {
        try {
            final String versionName = FrameApp.instance.getPackageManager()
                    .getPackageInfo(FrameApp.instance.getPackageName(), 0).versionName;
            return versionName != null ? versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "getVersionName: ", e);
            return "";
        }
    }

    /** The device language, e.g. "en". */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
