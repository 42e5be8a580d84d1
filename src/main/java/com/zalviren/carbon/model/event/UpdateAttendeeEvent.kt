/*
 * Update event for an Attendee that may be null; isRemoved defaults to false, also for Java
 * callers.
 */
package com.zalviren.carbon.model.event

import com.zalviren.carbon.model.entity.Attendee

class UpdateAttendeeEvent @JvmOverloads constructor(attendee: Attendee?, isRemoved: Boolean = false) : BaseUpdateEvent<Attendee>(attendee, isRemoved)
