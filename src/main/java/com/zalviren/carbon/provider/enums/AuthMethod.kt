package com.zalviren.carbon.provider.enums

/**
 * The sign-in methods the welcome screen offers; [value] is what R.string.auth_method holds.
 */
enum class AuthMethod(val value: String) {
    EMAIL_AND_SOCIAL("email_and_social"),
    EMAIL("email"),
    SOCIAL("social"),
    SSO("sso")
}
