package com.zalviren.carbon.provider.enums

/**
 * Sign-in methods the welcome screen offers; the build picks one by its value in R.string.auth_method.
 */
enum class AuthMethod(val value: String) {
    EMAIL_AND_SOCIAL("email_and_social"),
    EMAIL("email"),
    SOCIAL("social"),
    SSO("sso")
}
