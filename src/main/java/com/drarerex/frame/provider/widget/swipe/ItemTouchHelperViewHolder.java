package com.drarerex.frame.provider.widget.swipe;

import android.view.View;

/**
 * A row that ItemTouchHelperCallback can drag or swipe.
 */
public interface ItemTouchHelperViewHolder {

    /** The view that moves with the swipe, or null for the whole row. */
    View getSwipeView();

    boolean isDragEnabled();

    boolean isSwipeEnabled();

    /** The row was picked up for a drag or swipe. */
    void onItemSelected();

    /** The drag or swipe of the row ended. */
    void onItemClear();
}
