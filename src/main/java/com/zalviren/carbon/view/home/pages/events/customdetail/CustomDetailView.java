/*
 * Callbacks the detail presenter uses on its screen: read or replace the shown item, switch to
 * content, append linked sessions, items and video room lists, confirm a successful contact, and
 * handle back.
 */
package com.zalviren.carbon.view.home.pages.events.customdetail;

import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.model.entity.Item;
import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.model.entity.VideoRoom;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentView;

import java.util.ArrayList;

public interface CustomDetailView extends BaseToolbarFragmentView {

    Item getItem();

    void updateItem(Item item);

    void setupRestOfViews(Item item);

    void fillSessionList(ArrayList<Session> sessionList);

    void fillItemList(ArrayList<Item> itemList);

    void setEmailActionSuccess();

    void addVideoRoomListFragment(Component component, ArrayList<VideoRoom> videoRoomList);

    boolean onBackPressed();
}
