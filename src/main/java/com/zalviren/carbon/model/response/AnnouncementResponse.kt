package com.zalviren.carbon.model.response

import com.zalviren.carbon.model.entity.Announcement

/** One announcement ("announcement") or a component's list ("announcements"). */
class AnnouncementResponse : BaseResponse() {
    var announcement: Announcement? = null
    var announcements: List<Announcement> = ArrayList()
}
