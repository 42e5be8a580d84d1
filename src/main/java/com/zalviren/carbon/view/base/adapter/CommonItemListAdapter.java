package com.zalviren.carbon.view.base.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter;
import com.drarerex.frame.provider.utils.ListUtils;

import java.util.ArrayList;

/**
 * A list of common rows over the given items: a tap hands the row's item to the listener, and the
 * end chevron shows that rows open something.
 */
public abstract class CommonItemListAdapter<T, VH extends CommonItemViewHolder> extends BaseRecyclerAdapter<T, VH> {

    public CommonItemListAdapter(ArrayList<T> itemList, ItemClickListener<T> itemClickListener) {
        super(itemList, itemClickListener);
    }

    @LayoutRes
    protected abstract int initLayoutId();

    protected abstract VH initViewHolderField(ViewGroup parent, int viewType);

    @Override
    protected VH initViewHolder(ViewGroup parent, int viewType) {
        VH holder = initViewHolderField(parent, viewType);
        ListUtils.setItemClickListener(holder.itemView, holder, itemClickListener, itemList);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        if (holder.imageChevronEnd != null) {
            holder.imageChevronEnd.setVisibility(itemClickListener != null ? View.VISIBLE : View.GONE);
        }
    }
}
