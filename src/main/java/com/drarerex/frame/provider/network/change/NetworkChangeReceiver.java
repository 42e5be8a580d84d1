/*
 * Follows connectivity broadcasts and reports changes to an optional listener. The connected flag
 * starts from NetworkUtil.isConnected() when the receiver is built and is updated on each
 * CONNECTIVITY_ACTION broadcast, where a status of 0 means no connection. The listener gets
 * notConnected on loss, reConnected when a connection follows a disconnected state, and connected
 * otherwise. Register it with the filter from createIntentFilter.
 */
package com.drarerex.frame.provider.network.change;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.utils.NetworkUtil;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private final String logTag = NetworkChangeReceiver.class.getSimpleName();

    /**
     * Snapshot taken at construction; a receiver created offline reports its first connected
     * broadcast as reConnected.
     */
    private boolean connected = NetworkUtil.isConnected();
    private NetworkChangeListener listener;

    /**
     * Without a listener, broadcasts only update the flag and log.
     */
    public NetworkChangeReceiver() {
    }

    public NetworkChangeReceiver(NetworkChangeListener listener) {
        this.listener = listener;
    }

    public static IntentFilter createIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d(logTag, "onReceive() called with: context = [" + context + "], intent = [" + intent + "]");
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // Clears the flag before returning, so the next broadcast that has a connection takes
            // the reConnected branch.
            if (NetworkUtil.getConnectivityStatus(context) == 0) {
                Logger.d(logTag, "onReceive: not connected");
                connected = false;
                if (listener != null) {
                    listener.notConnected();
                }
                return;
            }
            if (connected) {
                Logger.d(logTag, "onReceive: connected");
                if (listener != null) {
                    listener.connected();
                }
            } else {
                Logger.d(logTag, "onReceive: back from disconnected, now connected successfully");
                if (listener != null) {
                    listener.reConnected();
                }
            }
            // Set only after notifying, so the branch above sees the state from before this
            // broadcast.
            connected = true;
        }
    }

    public interface NetworkChangeListener {
        void reConnected();

        void connected();

        void notConnected();
    }
}
