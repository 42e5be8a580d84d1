package com.zalviren.carbon.model.groupchat

/**
 * Passed along with a group chat message while it is being created.
 */
interface GroupChatMessageStateHolder
