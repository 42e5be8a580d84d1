/*
 * Update event for a LiveStream that may be null; isRemoved defaults to false, also for Java
 * callers.
 */
package com.zalviren.carbon.model.event

import com.zalviren.carbon.model.entity.LiveStream

class UpdateLiveStreamEvent @JvmOverloads constructor(liveStream: LiveStream?, isRemoved: Boolean = false) : BaseUpdateEvent<LiveStream>(liveStream, isRemoved)
