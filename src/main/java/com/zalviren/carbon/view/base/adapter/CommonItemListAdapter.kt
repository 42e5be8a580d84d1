package com.zalviren.carbon.view.base.adapter

import android.view.View
import android.view.ViewGroup
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter
import java.util.ArrayList

/**
 * A list of common rows over the given list. Subclasses name the row layout and make its holder;
 * the base shows each row's end chevron when rows can be tapped.
 */
abstract class CommonItemListAdapter<T, VH : CommonItemViewHolder>(
        itemList: ArrayList<T>,
        itemClickListener: ItemClickListener<T>?
) : BaseRecyclerAdapter<T, VH>(itemList, itemClickListener) {

    abstract fun initLayoutId(): Int

    abstract fun initViewHolderField(parent: ViewGroup, viewType: Int): VH

    override fun initViewHolder(parent: ViewGroup, viewType: Int): VH = initViewHolderField(parent, viewType)

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.imageChevronEnd?.visibility = if (itemClickListener != null) View.VISIBLE else View.GONE
    }
}
