package com.drarerex.frame.provider.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.annotation.DrawableRes;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * A text input that checks its text while it is typed.
 */
public class FrameTextInputEditText extends TextInputEditText {

    public FrameTextInputEditText(Context context) {
        super(context);
    }

    public FrameTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameTextInputEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * On each change the checker sees the text: while it accepts the text the layout shows the
     * valid icon at its end, otherwise no end icon, and a shown error is cleared.
     */
    public void setInputChecker(OnAsyncGetter<Boolean, String> checker, @DrawableRes int validIcon, TextInputLayout layout) {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                layout.setError(null);
                if (Boolean.TRUE.equals(checker.onGet(s.toString()))) {
                    layout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
                    layout.setEndIconDrawable(validIcon);
                } else {
                    layout.setEndIconMode(TextInputLayout.END_ICON_NONE);
                }
            }
        });
    }
}
