package com.zalviren.carbon.view.videochat.base.grid;

import android.content.Context;

import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionConfiguration;
import com.zalviren.carbon.model.entity.VideoChatParticipant;
import com.drarerex.frame.view.fragment.BaseFragmentView;

import java.util.List;

public interface BaseVideoChatGridFragmentView extends BaseFragmentView {

    MeetingSessionConfiguration getMeetingConfiguration();

    Context getContext();

    /** Shows the participants in this order, a tile each; tiles of participants no longer listed go. */
    void fillParticipantList(List<VideoChatParticipant> participantList);
}
