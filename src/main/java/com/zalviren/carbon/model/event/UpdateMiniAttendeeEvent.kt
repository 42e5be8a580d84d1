/*
 * Event for a changed mini attendee with a removal flag; both arguments are optional, including
 * from Java.
 */
package com.zalviren.carbon.model.event

import com.zalviren.carbon.model.entity.MiniAttendee

class UpdateMiniAttendeeEvent @JvmOverloads constructor(miniAttendee: MiniAttendee? = null, isRemoved: Boolean = false)
    : BaseUpdateEvent<MiniAttendee>(miniAttendee, isRemoved)
