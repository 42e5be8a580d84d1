package com.zalviren.carbon.model.entity;

/**
 * Something that opens a URL; a web platform of "inApp" opens it in the in-app browser.
 */
public interface OpenUrlItem {
    String getUrl();

    String getWebPlatform();
}
