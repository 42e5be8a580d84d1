package com.zalviren.carbon.model.base

/**
 * A row of a list that mixes headers and values: [listItemType] is 1 for a header, 2 for a value.
 */
interface ListItem {
    val listItemType: Int
}
