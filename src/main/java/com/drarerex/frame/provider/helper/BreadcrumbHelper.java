package com.drarerex.frame.provider.helper;

import com.bugsnag.android.BreadcrumbType;
import com.bugsnag.android.Bugsnag;

import java.util.Collections;

/**
 * Logs errors and leaves them as Bugsnag breadcrumbs when error reporting runs.
 */
public final class BreadcrumbHelper {

    private BreadcrumbHelper() {
    }

    public static void leaveErrorBreadcrumb(String tag, String msg, Throwable e) {
        Logger.e(tag, msg, e);
        leave(tag, msg, e, BreadcrumbType.ERROR);
    }

    public static void leaveBreadcrumb(String tag, String msg, Throwable e) {
        Logger.warn(tag, msg + (e != null ? " " + e : ""));
        leave(tag, msg, e, BreadcrumbType.LOG);
    }

    public static void logException(String tag, String msg, Throwable e) {
        leaveErrorBreadcrumb(tag, msg, e);
    }

    public static void logError(String tag, String msg, Throwable e) {
        leaveErrorBreadcrumb(tag, msg, e);
    }

    /** An error breadcrumb without a throwable. */
    public static void e(String tag, String msg) {
        leaveErrorBreadcrumb(tag, msg, null);
    }

    private static void leave(String tag, String msg, Throwable e, BreadcrumbType type) {
        try {
            Bugsnag.leaveBreadcrumb(tag + ": " + msg + (e != null ? " " + e : ""),
                    Collections.emptyMap(), type);
        } catch (RuntimeException notStarted) {
            // Bugsnag is not started: the log line above is all there is
        }
    }
}
