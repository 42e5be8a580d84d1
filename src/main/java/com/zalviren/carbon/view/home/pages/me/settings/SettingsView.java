/*
 * Describes what the settings presenter may ask of its screen: going to the splash screen,
 * launching Google sign-in, prompting for a password, switching the multi-state layout, and
 * showing dialogs, snackbars and toasts. SettingsPresenterImpl drives re-authentication through
 * it. getPasswordFromUser feeds the password path of checkDelete. signInGooglePlus starts the
 * Google path, whose result must come back through the presenter's onActivityResult.
 * getBaseActivity and getSelf supply the activity and fragment used to build the Google client and
 * the Facebook login.
 */
package com.zalviren.carbon.view.home.pages.me.settings;

import android.content.Intent;

import androidx.annotation.StringRes;

import com.drarerex.frame.provider.widget.OnAsyncSetter;
import com.drarerex.frame.view.activity.BaseActivity;
import com.drarerex.frame.view.fragment.BaseFragment;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentView;

import io.reactivex.Single;

public interface SettingsView extends BaseToolbarFragmentView {

    void goToSplash();

    /**
     * The presenter's pending Single completes only when the result of this intent reaches
     * SettingsPresenter.onActivityResult under the Google request code.
     */
    void signInGooglePlus(Intent intent);

    /**
     * The emitted password goes straight into a Firebase email sign-in, and an error from this
     * Single ends the deletion attempt through the presenter's error handling.
     */
    Single<String> getPasswordFromUser();

    @Override
    void activityBackPress();

    BaseActivity getBaseActivity();

    BaseFragment getSelf();

    int getViewState();

    @Override
    int initBackStackCountLimitOnBackPress();

    boolean isActive();

    @Override
    boolean isInsider();

    boolean onBackPressed();

    @Override
    void onContentState();

    void onErrorState();

    void onErrorState(String message);

    @Override
    void onLoadMoreState();

    @Override
    void onLoadState();

    @Override
    void onNoDataState();

    void onNoDataState(String message);

    @Override
    void onResumeOnReturn();

    @Override
    void onRetry();

    /**
     * Lets callers run UI work on the main thread.
     */
    void runOnMainThread(Runnable runnable);

    @Override
    void setMenuVisibility(boolean menuVisible);

    void setMultiStateFrameLayoutState(int state);

    void showErrorDialog(@StringRes int messageRes);

    void showErrorDialog(@StringRes int messageRes, OnAsyncSetter<Integer> onAsyncSetter);

    void showErrorDialog(String message);

    void showErrorDialog(String message, OnAsyncSetter<Integer> onAsyncSetter);

    void showInfoDialog(@StringRes int messageRes);

    void showInfoDialog(@StringRes int titleRes, @StringRes int messageRes);

    @Override
    void showInfoDialog(@StringRes int titleRes, @StringRes int messageRes, OnAsyncSetter<Integer> onAsyncSetter);

    void showInfoDialog(String message);

    void showInfoDialog(String title, String message);

    void showInfoDialog(String title, String message, OnAsyncSetter<Integer> onAsyncSetter);

    void showSnackbar(@StringRes int messageRes);

    void showSnackbar(String message);

    void showSnackbarError(@StringRes int messageRes);

    @Override
    void showSnackbarError(String message);

    void showSnackbarError(String message, boolean indefinite);

    void showToast(@StringRes int messageRes);

    void showToast(String message);
}
