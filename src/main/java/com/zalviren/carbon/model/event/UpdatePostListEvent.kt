/*
 * List-refresh event for posts under the given parent id.
 */
package com.zalviren.carbon.model.event

class UpdatePostListEvent(parentId: Long) : BaseUpdateListEvent(parentId)
