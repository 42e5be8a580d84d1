/*
 * Event with a participant id; Java callers may omit isForMeeting, which defaults to false.
 */
package com.zalviren.carbon.model.event

class OpenConversationForParticipantIdEvent @JvmOverloads constructor(val participantId: Long, val isForMeeting: Boolean = false)
