/*
 * Base for list-refresh events, carrying the id of the parent list owner.
 */
package com.zalviren.carbon.model.event

open class BaseUpdateListEvent(val parentId: Long)
