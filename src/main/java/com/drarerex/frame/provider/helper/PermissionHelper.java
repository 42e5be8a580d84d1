/*
 * Explains a refused permission in a dialog whose positive button opens this app's page in system
 * settings, where the user can grant it.
 */
package com.drarerex.frame.provider.helper;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.drarerex.frame.R;
import com.drarerex.frame.provider.builder.AlertDialogBuilder;
import com.drarerex.frame.view.activity.BaseActivity;

public final class PermissionHelper {

    private PermissionHelper() {
    }

    /** Explains that a permission was refused and offers the app's settings to grant it. */
    public static void handlePermissionRefused(BaseActivity activity) {
        // A missing or finishing activity cannot show a window, so no dialog is made.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The package URI names this app, so settings open on its own details page.
        new AlertDialogBuilder()
                .message(R.string.frame_permission_refused)
                .positiveButton(R.string.frame_settings)
                .positiveListener((dialog, which) -> activity.startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null))))
                .show(activity);
    }
}
