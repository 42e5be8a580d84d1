/*
 * Immutable pair of horizontal and vertical span counts for one grid item; the constructor stores
 * both without checking them.
 */
package com.drarerex.frame.provider.widget.layoutmanager.spannedgrid;

public final class SpanSize {
    private final int spanX;
    private final int spanY;

    public SpanSize(int spanX, int spanY) {
        this.spanX = spanX;
        this.spanY = spanY;
    }

    public final int getSpanY() {
        return spanY;
    }

    public final int getSpanX() {
        return spanX;
    }
}
