/*
 * Event carrying a participant id as a plain long value.
 */
package com.zalviren.carbon.model.event

class OpenChatForParticipantIdEvent(val participantId: Long)
