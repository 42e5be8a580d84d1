package com.zalviren.carbon.model.base;

/**
 * A row of the "what's up" feed: 1 session, 2 attendee, 3 announcement, 4 item.
 */
public interface WhatsUpItem {
    int getWhatsUpType();
}
