package com.zalviren.carbon.provider.manager.segment

import com.drarerex.frame.provider.manager.telemetry.TelemetryEvent

/**
 * One Segment call: a track ("event") by default. The properties are sent with it, and the
 * integrations and contexts become its Segment Options when both are set.
 */
class SegmentEvent(val actionKey: String, val eventName: String) : TelemetryEvent {

    override val eventType: String = "event"

    var category: String? = null

    var properties: MutableMap<String, Any?>? = null

    var integrations: Map<String, Any>? = null

    var contexts: Map<String, Any>? = null

    override fun toString(): String = "SegmentEvent(actionKey=$actionKey, eventName=$eventName, properties=$properties)"
}
