/*
 * Declares what the settings screen asks of its presenter: account deletion after
 * re-authentication, logout, forwarding activity results from sign-in screens, sending the user's
 * app-review answer, and the toolbar presenter's attach and detach lifecycle.
 */
package com.zalviren.carbon.view.home.pages.me.settings;

import android.content.Intent;

import com.drarerex.frame.view.base.BaseView;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentPresenter;

import io.reactivex.disposables.CompositeDisposable;

public interface SettingsPresenter extends BaseToolbarFragmentPresenter {
    void activityBackPressDelayed();

    @Override
    void attachView(BaseView view, CompositeDisposable disposable);

    void checkDelete();

    @Override
    void detachView(boolean retainInstance);

    void logout();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void sendAppReview(boolean positiveResponse, String appReviewMessageOpt);
}
