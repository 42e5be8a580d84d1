package io.intercom.android.sdk.utilities;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Stand-in for io.intercom.android.sdk.utilities.SimpleTextWatcher (Intercom SDK, whose served
 * build pulls a closure that does not resolve here): a TextWatcher whose methods do nothing, to
 * override the one needed.
 */
public class SimpleTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
