package com.zalviren.carbon.model.event

/**
 * Base for single-object update events: the changed object and whether it was removed.
 */
open class BaseUpdateEvent<T> @JvmOverloads constructor(val `object`: T?, val isRemoved: Boolean = false)
