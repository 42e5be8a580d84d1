/*
 * Holds one creation-time bound, fixed at construction and only readable afterwards.
 */
package com.zalviren.carbon.provider.helper;

public class ConversationOpener {
    private final long minCreatedAt;

    public ConversationOpener(long minCreatedAt) {
        this.minCreatedAt = minCreatedAt;
    }

    public long getMinCreatedAt() {
        return minCreatedAt;
    }
}
