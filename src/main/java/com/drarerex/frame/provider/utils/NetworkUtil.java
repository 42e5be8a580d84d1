/*
 * Reports whether the device has an active connection and whether it is Wi-Fi. isConnected and
 * isNetworkAvailable both reduce to getConnectivityStatus on the application instance.
 */
package com.drarerex.frame.provider.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.drarerex.frame.core.FrameApp;

/**
 * Connectivity checks; the static forms use the application context.
 */
public final class NetworkUtil {

    /**
     * These are the status codes from getConnectivityStatus; only 0 means no connection.
     */
    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    private NetworkUtil() {
    }

    public static boolean isConnected() {
        return getConnectivityStatus(FrameApp.instance) != TYPE_NOT_CONNECTED;
    }

    public static boolean isNetworkAvailable() {
        return isConnected();
    }

    /** TYPE_NOT_CONNECTED (0), TYPE_WIFI or TYPE_MOBILE. */
    public static int getConnectivityStatus(Context context) {
        // A null context or a missing service gives TYPE_NOT_CONNECTED instead of throwing.
        final ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return TYPE_NOT_CONNECTED;
        }
        // Any connected type other than Wi-Fi, such as Ethernet, is reported as TYPE_MOBILE.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? TYPE_WIFI : TYPE_MOBILE;
    }
}
