/*
 * Puts dialogs and snackbars on whatever activity FrameActivityManager reports as current, so
 * callers need no Activity of their own. When there is no current activity, showDialog and
 * showSnackbar do nothing, and showDialog also skips a finishing one.
 */
package com.drarerex.frame.provider.manager;

import android.app.Activity;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.drarerex.frame.provider.builder.AlertDialogBuilder;
import com.drarerex.frame.provider.helper.SnackbarHelper;
import com.drarerex.frame.provider.widget.dialog.FrameDialog;

/**
 * Shows dialogs and messages on the activity in front.
 */
public class DialogManager {

    protected final String TAG = getClass().getSimpleName();

    protected final FrameActivityManager activityManager;

    public DialogManager(FrameActivityManager activityManager) {
        this.activityManager = activityManager;
    }

    @Nullable
    public AlertDialog showDialog(AlertDialogBuilder builder) {
        final Activity activity = activityManager.currentActivity();
        // A finishing activity cannot show a window, so null comes back and no dialog is built.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        return builder.show(activity);
    }

    public void showSnackbar(@StringRes int messageRes) {
        final Activity activity = activityManager.currentActivity();
        if (activity != null) {
            // The text is resolved on the activity here, before it goes to SnackbarHelper.
            SnackbarHelper.showMessage(activity.getString(messageRes), 0L, false);
        }
    }

    /** A progress dialog on the activity in front; the caller shows and dismisses it. */
    public FrameDialog createProgressDialog() {
        return new FrameDialog(activityManager.currentActivity());
    }
}
