package com.zalviren.carbon.model.entity;

/**
 * A link that may point inside the app: a target type of "item" or "session" with its id, else the
 * URL.
 */
public interface InternalLinkItem extends OpenUrlItem {
    long getTargetId();

    String getTargetType();
}
