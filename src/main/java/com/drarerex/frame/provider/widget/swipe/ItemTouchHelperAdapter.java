package com.drarerex.frame.provider.widget.swipe;

/**
 * An adapter whose rows ItemTouchHelperCallback can move and swipe away.
 */
public interface ItemTouchHelperAdapter {

    /** A row was dragged from one position to another. */
    boolean onItemMove(int fromPosition, int toPosition);

    /** The row at position was swiped away. */
    void onItemDismiss(int position);

    /** The row at position was swiped away in the direction given; true when that is allowed. */
    boolean onItemDismiss(int position, int direction);
}
