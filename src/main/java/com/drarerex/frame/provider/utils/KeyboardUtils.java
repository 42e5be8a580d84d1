/*
 * Hides the soft keyboard. hideKeyboard picks the focused view, or the window's decor view when
 * nothing has focus. hideKeyboardForView then asks the input method manager to hide input for that
 * view's window.
 */
package com.drarerex.frame.provider.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardUtils {

    private KeyboardUtils() {
    }

    /** Hides the soft keyboard of the activity's focused view. */
    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            // Even without focus, the decor view still carries the activity window's token.
            view = activity.getWindow().getDecorView();
        }
        hideKeyboardForView(activity, view);
    }

    public static void hideKeyboardForView(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        }
        final InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            // Flags 0 hides the keyboard even when it was shown explicitly.
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
