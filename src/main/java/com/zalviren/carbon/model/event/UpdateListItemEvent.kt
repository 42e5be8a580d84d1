/*
 * Update event for an Item that may be null; isRemoved defaults to false.
 */
package com.zalviren.carbon.model.event

import com.zalviren.carbon.model.entity.Item

class UpdateListItemEvent @JvmOverloads constructor(item: Item?, isRemoved: Boolean = false) : BaseUpdateEvent<Item>(item, isRemoved)
