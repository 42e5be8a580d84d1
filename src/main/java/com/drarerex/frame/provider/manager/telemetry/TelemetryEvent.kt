package com.drarerex.frame.provider.manager.telemetry

/** An event for a Telemetry; eventType "event" or "screen" says how it is sent. */
interface TelemetryEvent {
    val eventType: String
}
