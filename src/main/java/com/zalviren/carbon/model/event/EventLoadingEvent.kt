/*
 * Event carrying one Event entity, which may be null.
 */
package com.zalviren.carbon.model.event

import com.zalviren.carbon.model.entity.Event

class EventLoadingEvent(val event: Event?)
