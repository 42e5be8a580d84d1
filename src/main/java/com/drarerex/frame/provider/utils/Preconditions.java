/*
 * Null checks that return their argument, so they can be used inline in assignments.
 */
package com.drarerex.frame.provider.utils;

public final class Preconditions {

    private Preconditions() {
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static <T> T checkNotNullWithMessage(T reference, String messageTemplate, Object... args) {
        if (reference == null) {
            // The message is formatted only on failure; template "%s missing" with "id" gives "id
            // missing".
            throw new NullPointerException(String.format(messageTemplate, args));
        }
        return reference;
    }
}
