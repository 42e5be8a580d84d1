/*
 * Realtime marker carrying a post's like count, which defaults to 0.
 */
package com.zalviren.carbon.model.entity.realtime

import com.google.firebase.database.PropertyName

open class PostLike : RealTime() {
    @get:PropertyName("like_count") @set:PropertyName("like_count")
    var likeCount: Int = 0
}
