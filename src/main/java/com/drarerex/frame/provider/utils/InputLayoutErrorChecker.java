package com.drarerex.frame.provider.utils;

import android.widget.EditText;

import androidx.annotation.DrawableRes;

import com.drarerex.frame.provider.widget.OnAsyncGetter;
import com.google.android.material.textfield.TextInputLayout;

public final class InputLayoutErrorChecker {

    private InputLayoutErrorChecker() {
    }

    /**
     * Checks the layout's text with the validator: a valid text gets the success end icon, an
     * invalid one the error message and the error icon. Returns whether the text is valid.
     */
    public static boolean check(TextInputLayout layout, String errorMessage, @DrawableRes int successIcon,
                                @DrawableRes int errorIcon, OnAsyncGetter<Boolean, String> validator) {
        final EditText editText = layout.getEditText();
        final String text = editText != null && editText.getText() != null ? editText.getText().toString() : "";
        final boolean valid = Boolean.TRUE.equals(validator.onGet(text));
        if (valid) {
            layout.setError(null);
            layout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
            layout.setEndIconDrawable(successIcon);
        } else {
            layout.setError(errorMessage);
            layout.setErrorIconDrawable(errorIcon);
        }
        return valid;
    }
}
