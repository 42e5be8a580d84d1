/*
 * List-refresh event for attendees whose parent id is the given component id.
 */
package com.zalviren.carbon.model.event

class UpdateAttendeeListEvent(componentId: Long) : BaseUpdateListEvent(componentId)
