/*
 * Event carrying one event id as a long, for connection flows.
 */
package com.zalviren.carbon.model.event

class OpenEventLandingFromConnectionEvent(val eventId: Long)
