/*
 * Carries a participant id like OpenChatForParticipantIdEvent, but as a distinct type.
 */
package com.zalviren.carbon.model.event

class OpenChatForParticipantIdForMeetingEvent(val participantId: Long)
