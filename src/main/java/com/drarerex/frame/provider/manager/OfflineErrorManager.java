package com.drarerex.frame.provider.manager;

import java.io.IOException;

public final class OfflineErrorManager {

    private OfflineErrorManager() {
    }

    /**
     * True when the error, or one of its causes, is a network failure (no connection, unknown
     * host, timeout, refused connection or another I/O error).
     */
    public static boolean isOfflineError(Throwable throwable) {
        for (Throwable t = throwable; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof IOException) {
                return true;
            }
        }
        return false;
    }
}
