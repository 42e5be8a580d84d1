/*
 * Lets a RecyclerView's ItemTouchHelper drag rows up and down and swipe them sideways, passing
 * moves and dismissals on to an ItemTouchHelperAdapter. Per-row permissions and an optional swipe
 * sub-view come from holders that implement ItemTouchHelperViewHolder; other holders get movement
 * flags of 0. During a swipe, onChildDraw and onChildDrawOver both go through drawSwipe. That
 * method either hands translation to the holder's swipe view, or paints a red strip with a delete
 * icon behind the row and lets the superclass move the row. clearView and onSelectedChanged follow
 * the same split, resetting or selecting the swipe view before notifying the holder.
 */
package com.drarerex.frame.provider.widget.swipe;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.drarerex.frame.R;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.helper.ResourceHelper;

/**
 * An implementation of {@link ItemTouchHelper.Callback} which enables swipe and drag functions.
 *
 * The implementations for the visual effects in response to user interactions can be customized by
 * overriding the visual effects with the corresponding method and calling the super methods as the
 * fallback effects.
 */
public class ItemTouchHelperCallback extends ItemTouchHelper.Callback {
    protected final String tag = ItemTouchHelperCallback.class.getSimpleName();
    private final ItemTouchHelperAdapter adapter;
    private final boolean longPressDragEnabled;
    private final boolean itemViewSwipeEnabled;
    private final Paint backgroundPaint;
    private final Bitmap deleteIcon;
    private final int iconMargin;
    /**
     * Minimum absolute swipe distance in pixels before the delete icon is drawn; the constructor
     * sets it equal to iconMargin.
     */
    private final int swipeThreshold;
    /**
     * Both directions start allowed; getMovementFlags combines these with the holder's
     * isSwipeEnabled to choose START, END, both or none.
     */
    private boolean swipeToStart = true;
    private boolean swipeToEnd = true;

    /**
     * Resolves the margin and decodes the delete icon once here, so every draw frame reuses the
     * same bitmap and paint instead of loading resources again.
     */
    public ItemTouchHelperCallback(ItemTouchHelperAdapter adapter, boolean longPressDragEnabled,
                                   boolean itemViewSwipeEnabled) {
        this.adapter = adapter;
        this.longPressDragEnabled = longPressDragEnabled;
        this.itemViewSwipeEnabled = itemViewSwipeEnabled;
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.RED);
        iconMargin = ResourceHelper.getDimensionPixelSize(R.dimen.swipe_icon_margin); // 删除图标的边距
        deleteIcon = BitmapFactory.decodeResource(ResourceHelper.getResources(), R.drawable.ic_swipe_delete);
        // Reusing the margin as the threshold means the icon appears only once the exposed strip
        // is wider than the icon's gap from the edge. For example, with a 16px margin a dX of 10
        // paints only red, while a dX of 20 also draws the icon.
        swipeThreshold = iconMargin;
    }

    /**
     * Returns false if the swipe view of the holder handled the drawing, true if the default
     * drawing should follow.
     *
     * @see #onChildDraw(Canvas, RecyclerView, RecyclerView.ViewHolder, float, float, int,
     * boolean)
     * @see #onChildDrawOver(Canvas, RecyclerView, RecyclerView.ViewHolder, float, float, int,
     * boolean)
     */
    private boolean drawSwipe(@NonNull Canvas canvas,
                              @NonNull RecyclerView recyclerView,
                              RecyclerView.ViewHolder viewHolder,
                              float dX,
                              float dY,
                              int actionState,
                              boolean isCurrentlyActive) {
        Logger.d(tag, "drawSwipe() called with: canvas = [" + canvas + "], recyclerView = [" + recyclerView + "], viewHolder = [" + viewHolder + "], dX = [" + dX + "], dY = [" + dY + "], actionState = [" + actionState + "], isCurrentlyActive = [" + isCurrentlyActive + "]");
        // Drag and idle states skip all custom drawing and return true, so the superclass handles
        // them alone.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            View swipeView = null;

            // If the layout implements the swipe view, delegates the draw to it.
            if (viewHolder instanceof ItemTouchHelperViewHolder) {
                swipeView = ((ItemTouchHelperViewHolder) viewHolder).getSwipeView();
            }

            // The default UI util translates only the swipe view and leaves the rest of itemView
            // in place. Returning false stops the caller from also translating the whole row.
            if (swipeView != null) {
                ItemTouchHelper.Callback.getDefaultUIUtil().onDraw(canvas, recyclerView,
                        swipeView, dX, dY, actionState, isCurrentlyActive);
                return false;
            }

            /* if the current view is not the SwipeView, draw the default background.
            		在默认视图上绘制右侧红色背景及图标 */
            final View itemView = viewHolder.itemView;
            // A dX of exactly 0 falls to the else branch, where the rectangle has zero width.
            if (dX > 0) { // 右滑动
                canvas.drawRect(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + dX,
                        itemView.getBottom(), backgroundPaint);

                if (Math.abs(dX) > swipeThreshold) {
                    // The icon sits iconMargin in from the left edge and is centred vertically.
                    // For a row from top 100 to bottom 300 with a 48px icon, y = 100 + (300 - 100
                    // - 48) / 2 = 176.
                    canvas.drawBitmap(deleteIcon, itemView.getLeft() + iconMargin,
                            itemView.getTop() + ((float) itemView.getBottom() - itemView.getTop() -
                                    deleteIcon.getHeight()) / 2.0F, backgroundPaint);
                }
            } else { // 左滑动
                // dX is negative here, so getRight() + dX lies left of getRight(). For a row
                // ending at 1000 with dX of -200, the strip covers 800 to 1000.
                canvas.drawRect(itemView.getRight() + dX, itemView.getTop(),
                        itemView.getRight(), itemView.getBottom(), backgroundPaint);

                if (Math.abs(dX) > swipeThreshold) {
                    // The icon is right-aligned: its left edge lies iconMargin plus its own width
                    // in from the row's right edge, and it is centred vertically as in the
                    // right-swipe case.
                    canvas.drawBitmap(deleteIcon, itemView.getRight() - iconMargin -
                                    deleteIcon.getWidth(),
                            itemView.getTop() + ((float) itemView.getBottom() - itemView.getTop() -
                                    deleteIcon.getHeight()) / 2.0F, backgroundPaint);
                }
            }
        }
        // True tells the caller to run the superclass draw, which translates the whole itemView by
        // dX and dY.
        return true;
    }

    /**
     * {@inheritDoc}
     *
     * @see ItemTouchHelperViewHolder#onItemClear()
     */
    @Override
    public void clearView(@NonNull RecyclerView recyclerView,
                          @NonNull RecyclerView.ViewHolder viewHolder) {
        // Holders that don't implement the interface go straight to the superclass reset.
        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            // If the viewHolder is a ItemTouchHelperViewHolder, call the callbacks.
            ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
            View swipeContentView = itemViewHolder.getSwipeView();
            // If there is specified view for swipe, calls the its clearView() callback, too.
            if (swipeContentView != null) {
                ItemTouchHelper.Callback.getDefaultUIUtil().clearView(swipeContentView);
            }
            itemViewHolder.onItemClear();
        }

        // Always runs, resetting itemView itself after the holder's callbacks.
        super.clearView(recyclerView, viewHolder);
    }

    /**
     * {@inheritDoc}
     *
     * @see ItemTouchHelperViewHolder#isSwipeEnabled()
     * @see ItemTouchHelperViewHolder#isDragEnabled()
     */
    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView,
                                @NonNull RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            final ItemTouchHelperViewHolder itemViewHolder =
                    (ItemTouchHelperViewHolder) viewHolder;
            // Drag is vertical only; START and END are never drag directions here.
            final int dragFlags = itemViewHolder.isDragEnabled()
                    ? ItemTouchHelper.UP | ItemTouchHelper.DOWN
                    : 0;
            //ItemTouchHelper.START：代表向左
            //ItemTouchHelper.END：代表向右
            //ItemTouchHelper.UP：代表向上
            //ItemTouchHelper.DOWN：代表向下
            // （ItemTouchHelper.LEFT，ItemTouchHelper.RIGHT不使用）
            final int swipeFlags;
            // Example: with swipe enabled, swipeToEnd true and swipeToStart false, the result is
            // END only, so the row can move only towards the end side.
            if (itemViewHolder.isSwipeEnabled()) {
                if (swipeToEnd) {
                    if (swipeToStart) swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
                    else swipeFlags = ItemTouchHelper.END;
                } else {
                    if (swipeToStart) swipeFlags = ItemTouchHelper.START;
                    else swipeFlags = 0;
                }
            } else swipeFlags = 0;
            // 此方法使用makeMovementFlags()创建返回值
            return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
        }
        // Holders without the interface can be neither dragged nor swiped, whatever the
        // constructor flags say.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isItemViewSwipeEnabled() {
        // When false, ItemTouchHelper starts no swipe from touch, even for rows whose flags allow
        // one.
        return itemViewSwipeEnabled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLongPressDragEnabled() {
        // When false, a drag starts only through an explicit ItemTouchHelper.startDrag call.
        return longPressDragEnabled;
    }

    /**
     * {@inheritDoc}
     *
     * @see #drawSwipe(Canvas, RecyclerView, RecyclerView.ViewHolder, float, float, int, boolean)
     */
    @Override
    public void onChildDraw(@NonNull Canvas canvas, @NonNull RecyclerView recyclerView,
                            @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY,
                            int actionState, boolean isCurrentlyActive) {
        // The superclass translation runs only when drawSwipe did not already draw through a swipe
        // view.
        if (drawSwipe(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)) {
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState,
                    isCurrentlyActive);
        }
    }

    @Override
    public void onChildDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                int actionState, boolean isCurrentlyActive) {
        // Uses the same decision as onChildDraw, so drawSwipe runs in both the draw and draw-over
        // passes of each frame.
        if (drawSwipe(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)) {
            super.onChildDrawOver(canvas, recyclerView, viewHolder, dX, dY, actionState,
                    isCurrentlyActive);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see ItemTouchHelperAdapter#onItemMove(int, int)
     */
    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView,
                          @NonNull RecyclerView.ViewHolder source,
                          @NonNull RecyclerView.ViewHolder target) {
        // Hands both binding-adapter positions to the adapter unchanged. Returning true tells
        // ItemTouchHelper the move happened, so it goes on to call onMoved.
        adapter.onItemMove(source.getBindingAdapterPosition(),
                target.getBindingAdapterPosition());
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // We only want the active item to change
        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            final ItemTouchHelperViewHolder itemViewHolder =
                    (ItemTouchHelperViewHolder) viewHolder;

            // Idle means the selection has ended, and clearView handles that case; so only the
            // start of a drag or swipe reaches onItemSelected.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                // If the actionState is not idle, dispatches the onSelected() callback to the
                // specified SwipeView, if there is one.
                View swipeView = itemViewHolder.getSwipeView();
                if (swipeView != null) {
                    ItemTouchHelper.Callback.getDefaultUIUtil().onSelected(swipeView);
                }

                itemViewHolder.onItemSelected();
            }
        }
        // Runs for every holder and state, after the holder's callbacks.
        super.onSelectedChanged(viewHolder, actionState);
    }

    /**
     * {@inheritDoc}
     *
     * @see ItemTouchHelperAdapter#onItemDismiss(int)
     * @see ItemTouchHelperAdapter#onItemDismiss(int, int)
     */
    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // The position is read once, so both adapter calls receive the same value.
        int position = viewHolder.getBindingAdapterPosition();
        // 删除item
        adapter.onItemDismiss(position);
        // Because getMovementFlags returns relative flags, direction arrives as
        // ItemTouchHelper.START or END rather than LEFT or RIGHT.
        adapter.onItemDismiss(position, direction);
    }
}
