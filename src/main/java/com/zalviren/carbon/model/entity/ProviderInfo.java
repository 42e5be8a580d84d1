package com.zalviren.carbon.model.entity;

import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * How a new user proved who they are, handed from sign-in to sign-up. providerType is "password",
 * "linkedin.com", "google.com", "facebook.com" or "sso"; commonProviderInfo holds the password, the
 * custom token or the id token; the Google account or the Facebook login result come for their
 * providers.
 */
public class ProviderInfo {

    private final String providerType;
    private final String commonProviderInfo;
    private final GoogleSignInAccount googleSignInAccount;
    private final LoginResult loginResult;

    public ProviderInfo(String providerType, String commonProviderInfo, GoogleSignInAccount googleSignInAccount,
                        LoginResult loginResult) {
        this.providerType = providerType;
        this.commonProviderInfo = commonProviderInfo;
        this.googleSignInAccount = googleSignInAccount;
        this.loginResult = loginResult;
    }

    public String getProviderType() {
        return providerType;
    }

    public String getCommonProviderInfo() {
        return commonProviderInfo;
    }

    public GoogleSignInAccount getGoogleSignInAccount() {
        return googleSignInAccount;
    }

    public LoginResult getLoginResult() {
        return loginResult;
    }
}
