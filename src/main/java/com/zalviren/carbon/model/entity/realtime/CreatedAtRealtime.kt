package com.zalviren.carbon.model.entity.realtime

/**
 * Marks a new post of a wall component.
 */
open class CreatedAtRealtime : RealTime()
