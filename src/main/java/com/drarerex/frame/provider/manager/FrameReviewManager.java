/*
 * Opens the app's store listing. It first tries a market: link through the application context,
 * and if no app handles that link it falls back to the web listing through OpenUriProvider.
 */
package com.drarerex.frame.provider.manager;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.drarerex.frame.core.FrameApp;

public final class FrameReviewManager {

    private FrameReviewManager() {
    }

    /** Opens the app's page in the Play Store app, or on the web without it. */
    public static void openGooglePlayStore() {
        final String packageName = FrameApp.instance.getPackageName();
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // Needed because the intent is started from the application context, not from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            FrameApp.instance.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Uses the same package name as the market: link, so both routes lead to one listing.
            OpenUriProvider.openUri(FrameApp.instance, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }
}
