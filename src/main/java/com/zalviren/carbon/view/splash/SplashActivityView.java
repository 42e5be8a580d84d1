/*
 * View contract for the splash activity. It covers screen-state switches, info and error dialogs,
 * snackbars, toasts, main-thread execution and navigation to splash, welcome or home. The shown
 * presenter calls goToHome, goToWelcome and showUpdateAppDialog; its check ends in either goToHome
 * or goToWelcome.
 */
package com.zalviren.carbon.view.splash;

import androidx.annotation.StringRes;

import com.drarerex.frame.provider.widget.OnAsyncSetter;
import com.drarerex.frame.view.activity.BaseActivity;
import com.drarerex.frame.view.activity.BaseActivityView;

import io.reactivex.Completable;

public interface SplashActivityView extends BaseActivityView {
    @Override
    void onLoadState();

    void onErrorState();

    void onErrorState(String errorMessage);

    @Override
    void onRetry();

    @Override
    void onNoDataState();

    void onNoDataState(String errorMessage);

    @Override
    void onLoadMoreState();

    @Override
    void onContentState();

    boolean isActive();

    void showInfoDialog(@StringRes int stringRes);

    void showInfoDialog(String message);

    void showInfoDialog(@StringRes int titleStringRes, @StringRes int messageStringRes);

    void showInfoDialog(String title, String message);

    @Override
    void showInfoDialog(@StringRes int titleStringRes,
                        @StringRes int messageStringRes,
                        OnAsyncSetter<Integer> onAsyncSetter);

    void showInfoDialog(String title,
                        String message,
                        OnAsyncSetter<Integer> onAsyncSetter);

    void showErrorDialog(@StringRes int stringRes);

    void showErrorDialog(@StringRes int stringRes,
                         OnAsyncSetter<Integer> onAsyncSetter);

    void showErrorDialog(String message);

    void showErrorDialog(String errorMessage,
                         OnAsyncSetter<Integer> onAsyncSetter);

    void showSnackbar(@StringRes int stringRes);

    void showSnackbar(String message);

    void showSnackbarError(@StringRes int stringRes);

    @Override
    void showSnackbarError(String errorMessage);

    void showSnackbarError(String errorMessage, boolean errorType);

    void showToast(@StringRes int stringRes);

    void showToast(String message);

    @Override
    BaseActivity getSelfActivity();

    int getViewState();

    void setMultiStateFrameLayoutState(int frameLayoutState);

    void runOnMainThread(Runnable runnable);

    void goToSplash();

    /**
     * Called by the presenter when the start-up check ends in an error.
     */
    void goToWelcome();

    /**
     * Called by the presenter when the start-up check succeeds, including when a server or offline
     * error was turned into success.
     */
    void goToHome();

    /**
     * The presenter's chain waits on the returned Completable. When it completes, the chain goes
     * on to the Firebase step; when it fails, the failure goes to the chain's error handling.
     */
    Completable showUpdateAppDialog(String storeUrl);
}
