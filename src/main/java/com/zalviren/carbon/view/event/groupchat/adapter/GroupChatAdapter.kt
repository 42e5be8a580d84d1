/*
 * Binds each GroupChatMessage in the base adapter's itemList to one inflated row. The author's
 * name is looked up through AttendeeHelper at bind time, so rebinding a row after its author is
 * fetched shows the name. Click handling is left to the base adapter and its listener.
 * userAttendeeId is the only state of its own: it decides which rows count as the user's.
 */
package com.zalviren.carbon.view.event.groupchat.adapter

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.zalviren.carbon.R
import com.zalviren.carbon.model.entity.GroupChatMessage
import com.zalviren.carbon.provider.helper.AttendeeHelper
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter
import com.drarerex.frame.provider.adapter.viewholder.BaseRecyclerViewHolder

/**
 * Group chat rows, oldest first: the author's name and the text; the user's own messages lean
 * to the end. A tap on a row asks for its author.
 */
class GroupChatAdapter(
        private val userAttendeeId: Long?,
        itemClickListener: ItemClickListener<GroupChatMessage>
) : BaseRecyclerAdapter<GroupChatMessage, GroupChatAdapter.GroupChatViewHolder>(itemClickListener) {

    /**
     * The same row layout is used for every view type.
     */
    override fun initViewHolder(parent: ViewGroup, viewType: Int): GroupChatViewHolder =
            GroupChatViewHolder(inflateHolderView(parent, R.layout.item_group_chat_message))

    override fun onBindViewHolder(holder: GroupChatViewHolder, position: Int) {
        val message = itemList[position]
        // When userAttendeeId is null, no message counts as the user's, and every row shows an
        // author name at the start.
        val isMine = message.attendeeId == userAttendeeId
        holder.textAuthor.text = AttendeeHelper.getUserFromAttendeeId(message.attendeeId).fullName
        // The author's name is hidden on the user's own messages.
        holder.textAuthor.visibility = if (isMine) View.GONE else View.VISIBLE
        holder.textText.text = message.text
        (holder.itemView as LinearLayout).gravity = if (isMine) Gravity.END else Gravity.START
    }

    /**
     * Both text views are looked up once per holder, not on every bind.
     */
    class GroupChatViewHolder(view: View) : BaseRecyclerViewHolder(view) {
        val textAuthor: TextView = view.findViewById(R.id.textGroupChatAuthor)
        val textText: TextView = view.findViewById(R.id.textGroupChatText)
    }
}
