/*
 * Signals a missing network connection; because it is an IOException,
 * OfflineErrorManager.isOfflineError counts it as offline.
 */
package com.drarerex.frame.provider.network.error.exception;

import java.io.IOException;

/**
 * The device has no network connection.
 */
public class NoConnectionException extends IOException {

    public NoConnectionException() {
        super();
    }

    public NoConnectionException(String message) {
        super(message);
    }
}
