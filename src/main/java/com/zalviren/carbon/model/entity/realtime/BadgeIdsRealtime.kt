package com.zalviren.carbon.model.entity.realtime

import com.google.firebase.database.PropertyName

/**
 * The badge ids now attached to a session or an item.
 */
open class BadgeIdsRealtime : RealTime() {
    @get:PropertyName("badge_ids") @set:PropertyName("badge_ids")
    var badgeIds: List<Long> = ArrayList()
}
