/*
 * The screen the list presenter drives: first the component, then the tracks with the favourite
 * flag, then the whole item list, and later single items that changed.
 */
package com.zalviren.carbon.view.home.pages.events.customcomponentlist;

import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.model.entity.Item;
import com.zalviren.carbon.model.entity.Track;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentView;

import java.util.ArrayList;

public interface CustomListToolbarView extends BaseToolbarFragmentView {

    void setupComponent(Component component);

    void setTrackList(ArrayList<Track> trackList, boolean isFavoriteSelected);

    void fillItemList(ArrayList<Item> itemList);

    void updateListItem(Item item);
}
