/*
 * Signals an item span size outside the allowed range, quoting that size and the layout's span
 * count.
 */
package com.drarerex.frame.provider.widget.layoutmanager.spannedgrid;

public final class InvalidMaxSpansException extends RuntimeException {

    public InvalidMaxSpansException(int position, int maxSpans) {
        super("Invalid item span size: " + position + ". Span size must be in the range: " +
                "(0..." + maxSpans + ")");
    }

}
