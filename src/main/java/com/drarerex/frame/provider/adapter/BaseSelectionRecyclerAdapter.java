package com.drarerex.frame.provider.adapter;

import com.drarerex.frame.provider.adapter.viewholder.BaseRecyclerViewHolder;

/**
 * An adapter of selectable items; the items keep their own selection.
 */
public abstract class BaseSelectionRecyclerAdapter<T, VH extends BaseRecyclerViewHolder> extends BaseRecyclerAdapter<T, VH> {

    public BaseSelectionRecyclerAdapter(ItemClickListener<T> itemClickListener) {
        super(itemClickListener);
    }
}
