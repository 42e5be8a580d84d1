/*
 * List-refresh event whose parent id is the given component id.
 */
package com.zalviren.carbon.model.event

class UpdateAnnouncementListEvent(componentId: Long) : BaseUpdateListEvent(componentId)
