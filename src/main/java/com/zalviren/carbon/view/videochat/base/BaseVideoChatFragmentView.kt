package com.zalviren.carbon.view.videochat.base

import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionConfiguration
import com.drarerex.frame.view.activity.BaseActivity
import com.drarerex.frame.view.base.BaseView

interface BaseVideoChatFragmentView : BaseView {
    val baseActivity: BaseActivity<*, *>
    fun updateButtonBadge(type: String, show: Boolean)
    fun startMeeting(meetingConfiguration: MeetingSessionConfiguration)
}
