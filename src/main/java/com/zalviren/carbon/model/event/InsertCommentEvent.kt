/*
 * Event for an inserted comment, which defaults to null and is passed to BaseUpdateEvent.
 */
package com.zalviren.carbon.model.event

import com.zalviren.carbon.model.entity.Comment

class InsertCommentEvent(val comment: Comment? = null) : BaseUpdateEvent<Comment>(comment)
