/*
 * Event carrying one event id as a long, with no other data.
 */
package com.zalviren.carbon.model.event

class QuitBannedAttendeeFromEvent(val eventId: Long)
