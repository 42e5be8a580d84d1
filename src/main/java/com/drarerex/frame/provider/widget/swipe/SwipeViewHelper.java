/*
 * Supplies a holder's swipe view; getSwipeView returns null for every holder.
 */
package com.drarerex.frame.provider.widget.swipe;

import android.view.View;

public final class SwipeViewHelper {
    public static View getSwipeView(ItemTouchHelperViewHolder holder) {
        return null;
    }
}
