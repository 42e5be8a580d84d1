/*
 * Declares SegmentManager, built from a private SegmentConfig, implementing both
 * CarbonTelemetryListener and Telemetry over SegmentEvent.
 */
package com.zalviren.carbon.provider.manager.segment

import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener
import com.drarerex.frame.provider.manager.telemetry.Telemetry

class SegmentManager(
        private val config: SegmentConfig
) : CarbonTelemetryListener, Telemetry<SegmentEvent> {
}
