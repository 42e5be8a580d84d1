/*
 * Event carrying a conversation id, which is a String here.
 */
package com.zalviren.carbon.model.event

class OpenConversationForIdEvent(val conversationId: String)
