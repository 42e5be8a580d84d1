/*
 * Event for a changed comment, where removed flags a removal; both arguments have defaults, and
 * @JvmOverloads exposes them to Java.
 */
package com.zalviren.carbon.model.event

import com.zalviren.carbon.model.entity.Comment

class UpdateCommentEvent @JvmOverloads constructor(
    val comment: Comment? = null,
    val removed: Boolean = false
) : BaseUpdateEvent<Comment>(comment, removed)
