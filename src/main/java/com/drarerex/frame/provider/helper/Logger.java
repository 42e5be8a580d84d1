/*
 * Thin static wrappers over android.util.Log, with two names per level: d and debug, log and info,
 * e and error. Each message goes through String.valueOf, so a null message is logged as the text
 * null.
 */
package com.drarerex.frame.provider.helper;

import android.util.Log;

/**
 * Static log calls, written through android.util.Log.
 */
public final class Logger {

    /**
     * All members are static; the private constructor keeps the class from being instantiated.
     */
    private Logger() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void log(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }
}
