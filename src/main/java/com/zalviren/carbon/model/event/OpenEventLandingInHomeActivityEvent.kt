/*
 * Event carrying one event id as a long, for the home screen.
 */
package com.zalviren.carbon.model.event

class OpenEventLandingInHomeActivityEvent(val eventId: Long)
