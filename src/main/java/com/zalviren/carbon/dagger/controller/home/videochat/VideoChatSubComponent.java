/*
 * Injects the one-on-one and video-room chat fragments, their grid fragments and the linked video
 * room list from VideoChatModule's unscoped presenters, so each fragment instance gets a presenter
 * of its own.
 */
package com.zalviren.carbon.dagger.controller.home.videochat;

import com.zalviren.carbon.view.home.pages.events.customdetail.videoRoomList.LinkedVideoRoomListFragment;
import com.zalviren.carbon.view.videochat.oneonone.OneOnOneVideoChatFragment;
import com.zalviren.carbon.view.videochat.oneonone.grid.OneOnOneVideoChatGridFragment;
import com.zalviren.carbon.view.videochat.videoroom.VideoRoomVideoChatFragment;
import com.zalviren.carbon.view.videochat.videoroom.grid.VideoRoomVideoChatGridFragment;

import dagger.Subcomponent;

@Subcomponent(modules = VideoChatModule.class)
public interface VideoChatSubComponent {

    void inject(OneOnOneVideoChatFragment oneOnOneVideoChatFragment);

    /**
     * Each inject overload takes the exact fragment class, so a fragment type not listed here
     * cannot be injected by this subcomponent.
     */
    void inject(VideoRoomVideoChatGridFragment videoRoomVideoChatGridFragment);

    void inject(OneOnOneVideoChatGridFragment oneOnOneVideoChatGridFragment);

    void inject(VideoRoomVideoChatFragment videoRoomVideoChatFragment);

    void inject(LinkedVideoRoomListFragment linkedVideoRoomListFragment);
}
