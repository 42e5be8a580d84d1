package com.drarerex.frame.provider.manager.error;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.drarerex.frame.provider.helper.Logger;

import java.io.File;

/**
 * Restarts the app after a failure to open its data. After MAX_REOPEN restarts in a row the
 * app's files are deleted first, so a broken store cannot keep the app from starting.
 */
public final class ReOpenAppManager {

    private static final String TAG = "ReOpenAppManager";
    private static final String PREFERENCES = "frame_reopen_app";
    private static final String KEY_COUNT = "reopen_count";
    static final int MAX_REOPEN = 3;

    private ReOpenAppManager() {
    }

    /** Restarts the launcher activity; true when the app's files were deleted first. */
    public static boolean reOpen(Context context) {
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        final int count = preferences.getInt(KEY_COUNT, 0) + 1;
        final boolean clean = count >= MAX_REOPEN;
        if (clean) {
            deleteFiles(context.getFilesDir());
        }
        preferences.edit().putInt(KEY_COUNT, clean ? 0 : count).commit();
        final Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
        Logger.d(TAG, "reOpen() called: count = [" + count + "], cleaned = [" + clean + "]");
        return clean;
    }

    /** The app started well: the next failure counts from zero. */
    public static void clearReOpenCount(Activity activity) {
        activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().remove(KEY_COUNT).apply();
    }

    private static void deleteFiles(File directory) {
        final File[] files = directory == null ? null : directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteFiles(file);
            }
            if (!file.delete()) {
                Logger.d(TAG, "deleteFiles: cannot delete " + file);
            }
        }
    }
}
