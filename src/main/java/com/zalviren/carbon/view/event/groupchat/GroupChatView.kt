/*
 * The screen contract that GroupChatPresenterImpl drives. It adds, updates and removes message
 * rows, exposes the current rows, and opens dialogs, snackbars and navigation.
 */
package com.zalviren.carbon.view.event.groupchat

import com.zalviren.carbon.model.entity.Attendee
import com.zalviren.carbon.model.entity.GroupChatMessage
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentView

interface GroupChatView : BaseToolbarFragmentView {

    /** New messages go to the end (oldest first), older ones to the start. */
    fun addItems(addedItems: ArrayList<GroupChatMessage>, isNewMessage: Boolean, forceScrollToBottom: Boolean, isOrderNeeded: Boolean)

    fun updateItems(updatedItems: ArrayList<GroupChatMessage>)

    /**
     * The ids are GroupChatMessage ids, collected from messages whose deletedAt is set.
     */
    fun deleteItemsWithId(deletedItemIds: ArrayList<String>)

    fun scrollToBottom()

    fun notifyAdapter()

    fun openUserDialog(eventId: Long, attendee: Attendee)

    fun openConnectionDetail(eventId: Long, connectionId: Long)

    fun goToHome()

    fun showSnackbar(stringRes: Int)

    /**
     * Receives the text of a message that failed to send, so the user can retry it.
     */
    fun fillBackMessageInput(questionText: String)

    /**
     * The presenter reads this to skip messages already shown and to find the rows of an author
     * whose details just arrived.
     */
    fun getItemList(): ArrayList<GroupChatMessage>

    fun isLastItemCompletelyVisible(): Boolean
}
