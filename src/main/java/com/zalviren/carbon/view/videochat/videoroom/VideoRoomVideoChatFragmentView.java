/*
 * The video room call view: the ids it was opened with, each possibly null, and receiving a
 * refetched room's details.
 */
package com.zalviren.carbon.view.videochat.videoroom;

import androidx.annotation.Nullable;

import com.zalviren.carbon.model.entity.VideoRoom;
import com.zalviren.carbon.view.videochat.base.BaseVideoChatFragmentView;

public interface VideoRoomVideoChatFragmentView extends BaseVideoChatFragmentView {

    @Nullable
    Long getEventId();

    @Nullable
    Long getVideoRoomId();

    void updateVideoRoomDetails(VideoRoom videoRoom);
}
