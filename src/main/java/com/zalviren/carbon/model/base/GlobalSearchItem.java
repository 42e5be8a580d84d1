package com.zalviren.carbon.model.base;

/**
 * A row of the global search list; -1 marks a header.
 */
public interface GlobalSearchItem {
    int getSearchItemType();
}
