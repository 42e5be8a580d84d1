package com.zalviren.carbon.model.chatkit;

/**
 * Passed along with a chat message while it is being created.
 */
public interface MessageStateHolder {
}
