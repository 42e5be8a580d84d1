/*
 * Event that wraps one new-comment realtime marker and passes it on unchanged.
 */
package com.zalviren.carbon.model.event

import com.zalviren.carbon.model.entity.realtime.CommentCreatedAtRealtime

class CommentTimestampEvent(val commentCreatedAtRealtime: CommentCreatedAtRealtime)
