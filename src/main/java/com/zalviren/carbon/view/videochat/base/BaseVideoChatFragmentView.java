/*
 * Calls a call screen's presenter makes on it: show or clear a badge by type, or start the meeting
 * once a session configuration is ready. getBaseActivity gives the host activity.
 */
package com.zalviren.carbon.view.videochat.base;

import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionConfiguration;
import com.drarerex.frame.view.activity.BaseActivity;
import com.drarerex.frame.view.base.BaseView;

public interface BaseVideoChatFragmentView extends BaseView {

    BaseActivity getBaseActivity();

    void updateButtonBadge(String type, boolean show);

    void startMeeting(MeetingSessionConfiguration meetingConfiguration);
}
