/*
 * Event that wraps one new-post realtime marker and passes it on unchanged.
 */
package com.zalviren.carbon.model.event

import com.zalviren.carbon.model.entity.realtime.CreatedAtRealtime

class PostTimestampEvent(val createdAtRealtime: CreatedAtRealtime)
