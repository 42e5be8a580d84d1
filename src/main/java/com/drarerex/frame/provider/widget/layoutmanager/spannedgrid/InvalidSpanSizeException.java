/*
 * Signals a layout span count below 1, quoting the rejected count in its message.
 */
package com.drarerex.frame.provider.widget.layoutmanager.spannedgrid;

public final class InvalidSpanSizeException extends RuntimeException {

    public InvalidSpanSizeException(int spans) {
        super("Invalid layout spans: " + spans + ". Span size must be at least 1.");
    }

}
