package com.zalviren.carbon.model.base;

/**
 * Something attendees interact with while watching: chat, Q&A, polls and custom tabs.
 */
public interface AttendeeInteractionItem {
    String getInteractorTitle();

    boolean isChatActive();

    boolean isQandAActive();

    boolean isPollActive();

    boolean isCustomTabActive();
}
