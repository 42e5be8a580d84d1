/*
 * Validates an email address: it needs content, then a full match against the platform's email
 * pattern.
 */
package com.drarerex.frame.provider.utils;

import android.util.Patterns;

public class EmailChecker {

    public static boolean isValidEmail(CharSequence email) {
        return TextUtilsFrame.hasContent(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
