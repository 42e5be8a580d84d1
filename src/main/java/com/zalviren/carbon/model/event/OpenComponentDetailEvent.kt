/*
 * Event that pairs an int component type with a long component id.
 */
package com.zalviren.carbon.model.event

class OpenComponentDetailEvent(val componentType: Int, val componentId: Long)
