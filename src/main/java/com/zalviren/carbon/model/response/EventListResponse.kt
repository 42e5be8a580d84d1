package com.zalviren.carbon.model.response

import com.zalviren.carbon.model.entity.Event

/** Featured events, or the events a search or an access code finds. */
class EventListResponse : BaseResponse() {
    var events: List<Event> = ArrayList()
}
