/*
 * Data event carrying an email, a password and a sign-up flag, compared by value.
 */
package com.zalviren.carbon.model.event

data class FirebaseEmailEvent(val email: String, val password: String, val isSignUp: Boolean)
