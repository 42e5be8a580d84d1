package io.intercom.android.sdk;

import android.util.Log;

/**
 * Stand-in for io.intercom.android.sdk.Intercom (Intercom SDK, a support-chat service whose
 * served build pulls a closure that does not resolve here): a plain client; the messenger cannot
 * be shown, so showing it is only logged.
 */
public class Intercom {

    private static final Intercom CLIENT = new Intercom();

    private Intercom() {
    }

    public static Intercom client() {
        return CLIENT;
    }

    public void displayMessenger() {
        Log.i("Intercom", "displayMessenger: the Intercom messenger is not part of this build");
    }
}
