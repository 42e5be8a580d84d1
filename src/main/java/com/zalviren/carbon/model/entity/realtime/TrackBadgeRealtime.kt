package com.zalviren.carbon.model.entity.realtime

import com.google.firebase.database.PropertyName

/**
 * Marks a changed track; parentType 1 is a session component's, 2 an item component's.
 */
open class TrackBadgeRealtime : RealTime() {
    @get:PropertyName("parent_type") @set:PropertyName("parent_type")
    var parentType: Int = 0
}
