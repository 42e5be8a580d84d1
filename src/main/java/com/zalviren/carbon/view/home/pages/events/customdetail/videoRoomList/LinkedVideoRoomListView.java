/*
 * What the room list presenter may ask of its screen: the event id, the hosting activity,
 * recording when a removal arrived, and a titled info dialog from string resources.
 */
package com.zalviren.carbon.view.home.pages.events.customdetail.videoRoomList;

import androidx.annotation.StringRes;

import com.zalviren.carbon.model.entity.VideoRoom;
import com.drarerex.frame.view.activity.BaseActivity;
import com.drarerex.frame.view.fragment.list.BaseListFragmentView;

public interface LinkedVideoRoomListView extends BaseListFragmentView<VideoRoom> {

    long getEventId();

    BaseActivity getBaseActivity();

    void saveBanNotification();

    void showInfoDialog(@StringRes int titleStringRes, @StringRes int messageStringRes);
}
