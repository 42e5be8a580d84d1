package com.drarerex.frame.provider.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.view.WindowManager;

import com.drarerex.frame.core.FrameApp;

public final class WindowHelper {

    private WindowHelper() {
    }

    /** Width of the app's window in pixels. */
    public static int getWindowWidth() {
        return FrameApp.instance != null
                ? FrameApp.instance.getResources().getDisplayMetrics().widthPixels
                : getScreenWidth();
    }

    /** Width of the screen in pixels; needs no context. */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /** Keeps the screen on while the activity shows, e.g. during a video. */
    public static void configureWindow(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
