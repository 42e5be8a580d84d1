package com.zalviren.carbon.model.event

import com.zalviren.carbon.model.entity.Component

/**
 * isNotifyUser tells whether the change is to be shown to the user.
 */
class UpdateComponentEvent @JvmOverloads constructor(component: Component?, isRemoved: Boolean = false, val isNotifyUser: Boolean = false)
    : BaseUpdateEvent<Component>(component, isRemoved)
