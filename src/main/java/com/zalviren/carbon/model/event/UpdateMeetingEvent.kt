/*
 * Update event for a Meeting that may be null; isRemoved defaults to false, also for Java callers.
 */
package com.zalviren.carbon.model.event

import com.zalviren.carbon.model.entity.Meeting

class UpdateMeetingEvent @JvmOverloads constructor(meeting: Meeting?, isRemoved: Boolean = false) : BaseUpdateEvent<Meeting>(meeting, isRemoved)
