/*
 * Keeps the rows of a RecyclerView in itemList and tells the view of each change with the
 * narrowest notify call that fits: range inserts, single inserts, changes, removals, moves, or a
 * full refresh on swap. Row clicks are wired when holders are created and handed to
 * ListUtils.dispatchItemClick together with the list. Through ItemTouchHelperAdapter, drags swap
 * rows and swipes remove them. A main-looper Handler lets refreshes be posted from any thread, and
 * unbindAdapter drops those still waiting.
 */
package com.drarerex.frame.provider.adapter;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.drarerex.frame.provider.adapter.viewholder.BaseRecyclerViewHolder;
import com.drarerex.frame.provider.utils.ListUtils;
import com.drarerex.frame.provider.widget.swipe.ItemTouchHelperAdapter;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A list adapter over itemList. Rows moved or swiped away through ItemTouchHelperCallback move
 * or leave the list.
 */
public abstract class BaseRecyclerAdapter<T, VH extends BaseRecyclerViewHolder> extends RecyclerView.Adapter<VH>
        implements ItemTouchHelperAdapter {

    protected final String TAG = getClass().getSimpleName();

    /**
     * The rows shown; getItemCount reads its size, so every change to it must be followed by a
     * matching notify call.
     */
    protected ArrayList<T> itemList = new ArrayList<>();

    protected ItemClickListener<T> itemClickListener;

    /**
     * Bound to the main looper, so posted refreshes run on the UI thread whatever thread posts
     * them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BaseRecyclerAdapter() {
    }

    public BaseRecyclerAdapter(ItemClickListener<T> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public BaseRecyclerAdapter(ArrayList<T> itemList, ItemClickListener<T> itemClickListener) {
        // The given list is used as it is, not copied, so later caller changes reach the view only
        // after a notify call; null becomes an empty list.
        this.itemList = itemList != null ? itemList : new ArrayList<>();
        this.itemClickListener = itemClickListener;
    }

    protected abstract VH initViewHolder(ViewGroup parent, int viewType);

    /** A click on a row goes to the click listener, unless the row handles its clicks itself. */
    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final VH holder = initViewHolder(parent, viewType);
        // A holder that set its own click listener in initViewHolder keeps it, and without an
        // adapter listener no click is wired at all.
        if (itemClickListener != null && !holder.itemView.hasOnClickListeners()) {
            holder.itemView.setOnClickListener(v -> ListUtils.dispatchItemClick(holder, itemClickListener, itemList));
        }
        return holder;
    }

    protected View inflateHolderView(ViewGroup parent, @LayoutRes int layoutRes) {
        // attachToRoot is false because RecyclerView adds the view itself; parent still supplies
        // the layout params.
        return LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
    }

    public ArrayList<T> getItemList() {
        return itemList;
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    public void addItems(ArrayList<T> items) {
        // Read before addAll, so it is the position of the first new row; e.g. 3 rows plus 2 new
        // notify range (3, 2).
        final int start = itemList.size();
        itemList.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    public void addItems(int position, ArrayList<T> items) {
        // Clamped into 0..size, so a position past the end appends and a negative one prepends;
        // e.g. position 9 on 4 rows inserts at 4.
        final int start = Math.max(0, Math.min(position, itemList.size()));
        itemList.addAll(start, items);
        notifyItemRangeInserted(start, items.size());
    }

    public void addItemsToStart(ArrayList<T> items) {
        addItems(0, items);
    }

    /** Shows exactly these items. */
    public void swapItems(ArrayList<T> items) {
        // Copied first because items may be itemList itself, and clearing before copying would
        // then leave the list empty.
        final ArrayList<T> copy = new ArrayList<>(items);
        itemList.clear();
        itemList.addAll(copy);
        notifyDataSetChanged();
    }

    public boolean insertItem(int position, T item) {
        // position may equal size, which appends; outside 0..size nothing changes and false comes
        // back.
        if (position < 0 || position > itemList.size()) {
            return false;
        }
        itemList.add(position, item);
        notifyItemInserted(position);
        return true;
    }

    /** Replaces the item equal to this one; false when there is none. */
    public boolean updateItem(T item) {
        // Found through equals, so the new item must equal the old one, e.g. by id, and only the
        // first match is replaced.
        final int position = itemList.indexOf(item);
        if (position < 0) {
            return false;
        }
        itemList.set(position, item);
        notifyItemChanged(position);
        return true;
    }

    public boolean removeItem(T item) {
        // Removal goes by index so that notifyItemRemoved gets the position the row had.
        final int position = itemList.indexOf(item);
        if (position < 0) {
            return false;
        }
        itemList.remove(position);
        notifyItemRemoved(position);
        return true;
    }

    /** Notifies the change on the main thread. */
    public void postNotifyDataSetChanged() {
        // Posting defers the refresh to a later main-thread turn even when called from the main
        // thread.
        mainHandler.post(this::notifyDataSetChanged);
    }

    /** Releases what the adapter holds when its list goes away. */
    public void unbindAdapter() {
        // Drops every pending post on this handler, so no queued refresh runs after the list is
        // gone.
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Both positions must lie within the list; otherwise the move is refused with false and
        // nothing changes.
        if (fromPosition < 0 || toPosition < 0 || fromPosition >= itemList.size() || toPosition >= itemList.size()) {
            return false;
        }
        // Exchanges the two rows, which moves an item one place when the positions are neighbours;
        // farther apart, the two items trade places.
        Collections.swap(itemList, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
        // Out-of-range positions are ignored, e.g. a swipe reported after the list was swapped.
        if (position >= 0 && position < itemList.size()) {
            itemList.remove(position);
            notifyItemRemoved(position);
        }
    }

    @Override
    public boolean onItemDismiss(int position, int direction) {
        // Always answers true without changing the list; rows leave only through
        // onItemDismiss(int).
        return true;
    }

    /** Told of a click on a row, by position and by item. */
    public interface ItemClickListener<T> {

        /**
         * Both callbacks are defaults that do nothing, so a listener implements just the one it
         * needs.
         */
        default void onItemClicked(int position) {
        }

        default void onItemClicked(T item) {
        }
    }
}
