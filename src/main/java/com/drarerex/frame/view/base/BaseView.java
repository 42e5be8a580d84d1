/*
 * Screen callbacks a presenter may call without knowing which kind of screen it holds: multi-state
 * layout changes, retry, an error snackbar and a dialog with a result callback.
 */
package com.drarerex.frame.view.base;

import androidx.annotation.StringRes;

import com.drarerex.frame.provider.widget.OnAsyncSetter;

/**
 * What a presenter may ask of any screen.
 */
public interface BaseView {

    void onLoadState();

    void onContentState();

    void onLoadMoreState();

    void onNoDataState();

    void onRetry();

    void showSnackbarError(String message);

    void showInfoDialog(@StringRes int titleRes, @StringRes int messageRes, OnAsyncSetter<Integer> onAsyncSetter);
}
