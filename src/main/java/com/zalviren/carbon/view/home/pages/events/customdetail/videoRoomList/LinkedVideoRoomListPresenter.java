/*
 * Actions of the linked video room list: open the chat of a tapped room, and check a removal
 * recorded at a given time.
 */
package com.zalviren.carbon.view.home.pages.events.customdetail.videoRoomList;

import com.zalviren.carbon.model.entity.VideoRoom;
import com.drarerex.frame.view.fragment.list.BaseListFragmentPresenter;

public interface LinkedVideoRoomListPresenter extends BaseListFragmentPresenter {

    void checkBanned(long banTimestamp);

    void openVideoChat(VideoRoom videoRoom);
}
