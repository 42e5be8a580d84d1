/*
 * Decides whether an item may be swiped; canSwipe returns true for any adapter and any positions.
 */
package com.drarerex.frame.provider.widget.swipe;

public final class SwipePolicy {
    public static boolean canSwipe(ItemTouchHelperAdapter adapter,
                                   int sourcePosition, int targetPosition) {
        return true;
    }
}
