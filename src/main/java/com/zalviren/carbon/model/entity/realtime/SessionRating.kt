/*
 * Realtime marker with a session's average rating as a Float and its rating count, both zero by
 * default.
 */
package com.zalviren.carbon.model.entity.realtime

import com.google.firebase.database.PropertyName

open class SessionRating : RealTime() {
    @get:PropertyName("average_rating") @set:PropertyName("average_rating")
    var averageRating: Float = 0f

    @get:PropertyName("rating_count") @set:PropertyName("rating_count")
    var ratingCount: Int = 0
}
