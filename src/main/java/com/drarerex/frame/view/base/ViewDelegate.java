/*
 * Keeps one screen's view state and shows its messages. The state is held here as well as on the
 * multi-state layout, so state calls made before the layout exists take effect once
 * setMultiStateFrameLayout runs. Dialogs go through runOnMainThread, while snackbars and toasts
 * are shown on the calling thread. saveVariables and the static restoreVariables pass values to
 * the recreated screen through a static map keyed by a per-instance id.
 */
package com.drarerex.frame.view.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.drarerex.frame.R;
import com.drarerex.frame.model.VariableHolder;
import com.drarerex.frame.provider.widget.OnAsyncSetter;
import com.drarerex.frame.view.helper.MultiStateFrameLayout;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The view behaviour that activities, fragments and dialogs share: the multi-state layout's
 * states, dialogs, snackbars and toasts, and the values kept across recreation.
 */
public final class ViewDelegate {

    private static final String KEY_SAVED_VARIABLES = "frame_saved_variables";

    /** Values of willSaveVariables, by the key saved in the instance state. */
    private static final Map<String, List<Object>> SAVED_VARIABLES = new HashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** This screen's key for its values; a later save replaces the values that an earlier one kept. */
    private final String savedVariablesKey = UUID.randomUUID().toString();

    private MultiStateFrameLayout multiStateFrameLayout;

    /**
     * The last state asked for, kept even while no layout is set; it starts as content.
     */
    private int viewState = MultiStateFrameLayout.STATE_CONTENT;

    public MultiStateFrameLayout getMultiStateFrameLayout() {
        return multiStateFrameLayout;
    }

    /** Uses the layout for the states, from the state set so far; its retry button calls onRetry. */
    public void setMultiStateFrameLayout(MultiStateFrameLayout layout, Runnable onRetry) {
        multiStateFrameLayout = layout;
        if (layout != null) {
            layout.setOnRetryListener(onRetry);
            // Only a state other than content is replayed. For example, onLoadState before the
            // layout exists leaves STATE_LOAD here, and the new layout is then switched to it; the
            // no-data or error text is not replayed.
            if (viewState != MultiStateFrameLayout.STATE_CONTENT) {
                layout.setViewState(viewState);
            }
        }
    }

    public int getViewState() {
        // With a layout set, its own state is returned; without one, the last state requested here
        // is returned.
        return multiStateFrameLayout != null ? multiStateFrameLayout.getViewState() : viewState;
    }

    public void setViewState(int state) {
        viewState = state;
        if (multiStateFrameLayout != null) {
            multiStateFrameLayout.setViewState(state);
        }
    }

    public void showNoData(String text) {
        viewState = MultiStateFrameLayout.STATE_NO_DATA;
        if (multiStateFrameLayout != null) {
            multiStateFrameLayout.showNoData(text);
        }
    }

    public void showError(String errorMessage) {
        viewState = MultiStateFrameLayout.STATE_ERROR;
        if (multiStateFrameLayout != null) {
            multiStateFrameLayout.showError(errorMessage);
        }
    }

    public void runOnMainThread(Runnable runnable) {
        // On the main thread the runnable runs at once, before this method returns; from any other
        // thread it is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /** Shown on the main thread, whichever thread a presenter's result arrives on. */
    public void showDialog(Activity activity, String title, String message, OnAsyncSetter<Integer> onAsyncSetter) {
        // Checked on the calling thread before posting, so a finishing activity gets no dialog.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        runOnMainThread(() -> new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (onAsyncSetter != null) {
                        // which is DialogInterface.BUTTON_POSITIVE here, since OK is the dialog's
                        // only button.
                        onAsyncSetter.onObjectResult(which);
                    }
                })
                .show());
    }

    public void showErrorDialog(Activity activity, String message, OnAsyncSetter<Integer> onAsyncSetter) {
        // The title comes from the activity's resources; a null activity is passed on, and
        // showDialog then drops the call.
        showDialog(activity, activity == null ? null : activity.getString(R.string.frame_error), message, onAsyncSetter);
    }

    public void showSnackbar(Activity activity, String message, boolean isError, boolean indefinite) {
        if (activity == null || message == null) {
            return;
        }
        final View root = activity.findViewById(android.R.id.content);
        if (root == null) {
            return;
        }
        // Indefinite snackbars get an OK action below so the user has a way to close them; the
        // others disappear after the long duration.
        final Snackbar snackbar = Snackbar.make(root, message, indefinite ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG);
        if (isError) {
            snackbar.setBackgroundTint(activity.getResources().getColor(R.color.frame_snackbar_error));
        }
        if (indefinite) {
            snackbar.setAction(android.R.string.ok, v -> snackbar.dismiss());
        }
        snackbar.show();
    }

    public void showToast(Activity activity, String message) {
        if (activity != null) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }

    /** Keeps the values of the holders under a key in the instance state. */
    public void saveVariables(Bundle outState, List<VariableHolder> holders) {
        // With no holders no key is written, so restoreVariables later finds no key and returns.
        if (holders == null || holders.isEmpty()) {
            return;
        }
        final List<Object> values = new ArrayList<>();
        for (VariableHolder holder : holders) {
            values.add(holder.getValue());
        }
        // Only the key goes into the Bundle and the values stay in this process's memory. They
        // need not be parcelable, but they are gone if the process dies, and restoring then does
        // nothing.
        SAVED_VARIABLES.put(savedVariablesKey, values);
        outState.putString(KEY_SAVED_VARIABLES, savedVariablesKey);
    }

    /** Hands each kept value that is not null back to the setter at its position. */
    public static void restoreVariables(Bundle savedInstanceState, List<VariableHolder> holders) {
        if (savedInstanceState == null || holders == null) {
            return;
        }
        // remove hands each saved list out only once. A missing key makes getString return null,
        // and the map then returns null because no null key is ever stored.
        final List<Object> values = SAVED_VARIABLES.remove(savedInstanceState.getString(KEY_SAVED_VARIABLES));
        if (values == null) {
            return;
        }
        // Example: with 3 saved values and 2 holders, only the first 2 values are handed back.
        for (int i = 0; i < Math.min(values.size(), holders.size()); i++) {
            final Object value = values.get(i);
            if (value != null && holders.get(i).getSetter() != null) {
                holders.get(i).getSetter().onObjectResult(value);
            }
        }
    }
}
