/*
 * Signals an item row size outside the allowed range, quoting that size and the layout's row
 * count.
 */
package com.drarerex.frame.provider.widget.layoutmanager.spannedgrid;

public final class InvalidMaxRowSizeException extends RuntimeException {

    public InvalidMaxRowSizeException(int index, int layoutRows) {
        super("Invalid item row size: " + index + ". Row size must be in the range: " +
                "(0..." + layoutRows + ")");
    }

}
