package com.zalviren.carbon.model.event

import com.zalviren.carbon.model.entity.Post

/**
 * isCommentNotification is set when a comment notification (type 6) opens the post.
 */
class OpenPostDetailEvent(val post: Post, val isCommentNotification: Boolean)
