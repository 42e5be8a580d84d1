package com.zalviren.carbon.model.entity

import com.zalviren.carbon.model.base.ListItem

/**
 * A person row of the attendee and member lists: an attendee, a connection or a video room
 * participant.
 */
interface AttendeeItem : ListItem {
    var isSelected: Boolean
    var isSelectionActive: Boolean
    override var listItemType: Int
    val isFriend: Boolean
    val isPending: Boolean
    val isSourceMyself: Boolean
    val badges: List<Badge>
    fun getId(): Long

    fun getUser(): User

    fun setUser(user: User)
}
