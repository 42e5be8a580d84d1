/*
 * Adapter that binds a list of VideoRoom items to InternalVideoRoomViewHolder rows. Every row uses
 * one layout and one view type, and swipe dismissal is left to SwipePolicy.
 */
package com.zalviren.carbon.view.home.pages.events.customdetail.videoRoomList.adapter

import android.view.ViewGroup

import com.zalviren.carbon.R
import com.zalviren.carbon.model.entity.VideoRoom
import com.zalviren.carbon.view.base.adapter.CommonItemListAdapter
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter
import com.drarerex.frame.provider.widget.swipe.SwipePolicy

import java.util.ArrayList

class LinkedVideoRoomListAdapter(
    itemList: ArrayList<VideoRoom>,
    itemClickListener: BaseRecyclerAdapter.ItemClickListener<VideoRoom>
) : CommonItemListAdapter<VideoRoom, InternalVideoRoomViewHolder>(itemList, itemClickListener) {

    override fun initLayoutId(): Int {
        return R.layout.item_internal_video_room
    }

    override fun initViewHolderField(parent: ViewGroup, viewType: Int): InternalVideoRoomViewHolder {
        val view = inflateHolderView(parent, initLayoutId())
        return InternalVideoRoomViewHolder(view)
    }

    override fun onBindViewHolder(holder: InternalVideoRoomViewHolder, position: Int) {
        // The base bind runs first, and the holder's own bind runs after it; a null item skips the
        // holder bind, so a reused row keeps its previous content.
        super.onBindViewHolder(holder, position)

        val videoRoom = itemList.get(position)
        if (videoRoom != null)
            holder.onBind(videoRoom)
    }

    override fun getItemViewType(position: Int): Int {
        // Every row reports type 1, so initViewHolderField never needs to branch on viewType.
        return 1
    }

    override fun onItemDismiss(fromPosition: Int, toPosition: Int): Boolean {
        // Whether a swipe may go ahead is decided only by SwipePolicy for these positions.
        return SwipePolicy.canSwipe(
                this,
                fromPosition,
                toPosition
        )
    }
}
