/*
 * List-refresh event for items under the given parent id.
 */
package com.zalviren.carbon.model.event

class UpdateItemListEvent(parentId: Long) : BaseUpdateListEvent(parentId)
