/*
 * Realtime marker carrying a session's attendee count, which defaults to 0.
 */
package com.zalviren.carbon.model.entity.realtime

import com.google.firebase.database.PropertyName

open class SessionJoin : RealTime() {
    @get:PropertyName("attendee_count") @set:PropertyName("attendee_count")
    var attendeeCount: Int = 0
}
