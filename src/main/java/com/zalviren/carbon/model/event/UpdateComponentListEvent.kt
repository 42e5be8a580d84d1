/*
 * List-refresh event for components under the given parent id.
 */
package com.zalviren.carbon.model.event

class UpdateComponentListEvent(parentId: Long) : BaseUpdateListEvent(parentId)
