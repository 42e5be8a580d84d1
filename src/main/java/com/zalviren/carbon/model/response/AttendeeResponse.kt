package com.zalviren.carbon.model.response

import com.zalviren.carbon.model.entity.Attendee

/**
 * The reply to joining an event: the user's attendee, when the join went through.
 */
class AttendeeResponse : BaseResponse() {

    var attendee: Attendee? = null
}
