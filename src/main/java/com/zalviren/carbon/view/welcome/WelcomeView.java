package com.zalviren.carbon.view.welcome;

import com.zalviren.carbon.model.entity.ProviderInfo;
import com.drarerex.frame.view.activity.BaseActivityView;

/**
 * The welcome screen as its presenter drives it: back to the splash check once signed in, on to
 * the password page for an email, or to the profile form for a new account.
 */
public interface WelcomeView extends BaseActivityView {

    void goToSplashPage();

    void goToUserInfoPage(ProviderInfo providerInfo);

    void goToPasswordPage(boolean isSignUp);
}
