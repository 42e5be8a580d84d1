package com.zalviren.carbon.model.entity

import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignInAccount

/**
 * How a new account signs in to Firebase once its profile is complete: [providerType] is
 * "password", "google.com", "facebook.com", "linkedin.com" or "sso"; [commonProviderInfo] holds
 * the password or the custom token, the other two the Google account or the Facebook login.
 */
class ProviderInfo(
    val providerType: String,
    val commonProviderInfo: String? = null,
    val googleSignInAccount: GoogleSignInAccount? = null,
    val loginResult: LoginResult? = null
)
