/*
 * Anything that can give a URL to play as a stream.
 */
package com.zalviren.carbon.model.base;

public interface StreamItem {
    String getStreamUrl();
}
