/*
 * Callback contract for reporting frontend error messages and asking for the messenger to be
 * shown.
 */
package com.drarerex.frame.provider.manager.telemetry;

public interface FrameTelemetryListener {
    void logFrontendError(String message);
    void displayMessenger();
}
