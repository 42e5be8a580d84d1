package com.zalviren.carbon.model.entity.realtime

import com.google.firebase.database.PropertyName

/**
 * A change marker read from the Realtime Database: which object of which event and component
 * changed, when, and whether the user is to be told.
 */
open class RealTime {
    var id: Long = 0

    @get:PropertyName("event_id") @set:PropertyName("event_id")
    var eventId: Long = 0

    @get:PropertyName("component_id") @set:PropertyName("component_id")
    var componentId: Long = 0

    @get:PropertyName("is_notify_user") @set:PropertyName("is_notify_user")
    var isNotifyUser: Boolean = false

    @get:PropertyName("last_updated_at") @set:PropertyName("last_updated_at")
    var lastUpdatedAt: Long = 0
}
