/*
 * Collects the parts of an alert dialog through chained setters and turns them into an AppCompat
 * AlertDialog in show. Every button shares one click handler. The positive button first hands the
 * input text to onEditTextInputPost and then calls positiveListener; any button then goes to
 * clickListener. A text input and a Cancel button appear only when withInput is set. Unset values
 * fall back: no title, no message, and the platform OK label on the positive button.
 */
package com.drarerex.frame.provider.builder;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import androidx.annotation.StringRes;

import com.drarerex.frame.provider.widget.OnAsyncSetter;

/**
 * What an alert dialog shows; DialogManager.showDialog builds and shows it.
 */
public class AlertDialogBuilder {

    private String title;
    private String message;
    /**
     * Zero means unset; used only when no message string is given.
     */
    @StringRes
    private int messageRes;
    /**
     * Zero means the platform OK label is used.
     */
    @StringRes
    private int positiveRes;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener clickListener;
    /**
     * True by default, so the dialog can be cancelled with back unless this is set false.
     */
    private boolean cancelable = true;
    private boolean withInput;
    private String inputHint;
    private OnAsyncSetter<String> onEditTextInputPost;

    public AlertDialogBuilder() {
    }

    public AlertDialogBuilder title(String title) {
        this.title = title;
        return this;
    }

    public AlertDialogBuilder message(@StringRes int messageRes) {
        this.messageRes = messageRes;
        return this;
    }

    public AlertDialogBuilder message(String message) {
        this.message = message;
        return this;
    }

    public AlertDialogBuilder positiveButton(@StringRes int positiveRes) {
        this.positiveRes = positiveRes;
        return this;
    }

    /**
     * Same as positiveButton.
     */
    public AlertDialogBuilder positiveText(@StringRes int positiveRes) {
        return positiveButton(positiveRes);
    }

    public AlertDialogBuilder positiveListener(DialogInterface.OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
        return this;
    }

    /** Told of every button click. */
    public AlertDialogBuilder clickListener(DialogInterface.OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public AlertDialogBuilder cancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public AlertDialogBuilder withInput(boolean withInput) {
        this.withInput = withInput;
        return this;
    }

    public AlertDialogBuilder inputHint(String inputHint) {
        this.inputHint = inputHint;
        return this;
    }

    /** Gets the text of the input when the positive button is clicked. */
    public AlertDialogBuilder onEditTextInputPost(OnAsyncSetter<String> onEditTextInputPost) {
        this.onEditTextInputPost = onEditTextInputPost;
        return this;
    }

    /** Builds the dialog on the activity and shows it. */
    public AlertDialog show(Activity activity) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
                .setCancelable(cancelable);
        if (title != null) {
            dialogBuilder.setTitle(title);
        }
        // A string message wins over a resource one when both are set.
        if (message != null) {
            dialogBuilder.setMessage(message);
        } else if (messageRes != 0) {
            dialogBuilder.setMessage(messageRes);
        }
        // Made anew on each show, and the handler below reads this same field, so it gets what the
        // user typed.
        final EditText input = withInput ? new EditText(activity) : null;
        if (input != null) {
            input.setHint(inputHint);
            dialogBuilder.setView(input);
        }
        // One handler for both buttons; which tells them apart.
        final DialogInterface.OnClickListener listener = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Delivered before positiveListener runs, so that listener can count on the text
                // already being handed over.
                if (input != null && onEditTextInputPost != null) {
                    onEditTextInputPost.onObjectResult(input.getText().toString());
                }
                if (positiveListener != null) {
                    positiveListener.onClick(dialog, which);
                }
            }
            // Runs for every button, after the positive handling, so Cancel reaches it too when
            // there is an input.
            if (clickListener != null) {
                clickListener.onClick(dialog, which);
            }
        };
        dialogBuilder.setPositiveButton(positiveRes != 0 ? positiveRes : android.R.string.ok, listener);
        if (input != null) {
            // A Cancel button is added only with an input; a plain alert has just the positive
            // button.
            dialogBuilder.setNegativeButton(android.R.string.cancel, listener);
        }
        // Creates and displays the dialog and returns it, so the caller can dismiss it.
        return dialogBuilder.show();
    }
}
