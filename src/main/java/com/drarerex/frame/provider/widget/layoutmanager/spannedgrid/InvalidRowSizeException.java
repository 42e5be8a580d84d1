/*
 * Signals a layout row count below 1, quoting the rejected count in its message.
 */
package com.drarerex.frame.provider.widget.layoutmanager.spannedgrid;

public final class InvalidRowSizeException extends RuntimeException {

    public InvalidRowSizeException(int rows) {
        super("Invalid layout rows: " + rows + ". Row size must be at least 1.");
    }

}
