/*
 * Carries a message for the user plus an optional code, title and data. Every constructor passes
 * to the four-argument one, which leaves unset fields null. WorkerState.report treats one with a
 * non-null code as coming from the backend and does not send it to telemetry.
 */
package com.drarerex.frame.provider.utils.exception;

/**
 * An expected failure whose message is meant for the user.
 */
public class OnPurposeException extends RuntimeException {

    private final String code;

    private final String title;

    private final Object data;

    /**
     * Having no code, this form counts as a frontend error in WorkerState.report.
     */
    public OnPurposeException(String message) {
        this(null, null, message, null);
    }

    public OnPurposeException(String code, String message) {
        this(code, null, message, null);
    }

    public OnPurposeException(String message, Object data) {
        this(null, null, message, data);
    }

    public OnPurposeException(String code, String title, String message) {
        this(code, title, message, null);
    }

    public OnPurposeException(String code, String title, String message, Object data) {
        // The message goes to RuntimeException, so getMessage returns it.
        super(message);
        this.code = code;
        this.title = title;
        this.data = data;
    }

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public Object getData() {
        return data;
    }
}
