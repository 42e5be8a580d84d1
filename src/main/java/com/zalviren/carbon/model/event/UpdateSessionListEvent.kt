/*
 * List-refresh event for sessions whose parent id is the given component id.
 */
package com.zalviren.carbon.model.event

class UpdateSessionListEvent(componentId: Long) : BaseUpdateListEvent(componentId)
