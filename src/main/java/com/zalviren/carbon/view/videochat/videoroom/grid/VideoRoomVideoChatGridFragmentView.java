/*
 * The video room grid view exposes moderator ids and moderator user ids as arrays.
 */
package com.zalviren.carbon.view.videochat.videoroom.grid;

import com.zalviren.carbon.view.videochat.base.grid.BaseVideoChatGridFragmentView;

public interface VideoRoomVideoChatGridFragmentView extends BaseVideoChatGridFragmentView {

    long[] getModeratorIds();

    long[] getModeratorUserIds();
}
