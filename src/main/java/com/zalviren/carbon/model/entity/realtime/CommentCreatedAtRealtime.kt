package com.zalviren.carbon.model.entity.realtime

/**
 * Marks a new comment of a wall component.
 */
open class CommentCreatedAtRealtime : CreatedAtRealtime()
