/*
 * Realtime marker carrying a post's comment count, which defaults to 0.
 */
package com.zalviren.carbon.model.entity.realtime

import com.google.firebase.database.PropertyName

open class PostComment : RealTime() {
    @get:PropertyName("comment_count") @set:PropertyName("comment_count")
    var commentCount: Int = 0
}
