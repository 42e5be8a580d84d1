/*
 * Defines the calls the map list presenter makes on its screen: fill in the location's sessions
 * and items, show a toast from a string resource, and handle back.
 */
package com.zalviren.carbon.view.home.pages.events.map.map_list;

import androidx.annotation.StringRes;

import com.zalviren.carbon.model.entity.Item;
import com.zalviren.carbon.model.entity.Session;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentView;

import java.util.ArrayList;

public interface MapListToolbarView extends BaseToolbarFragmentView {

    void fillSessionList(ArrayList<Session> sessionList);

    void fillItemList(ArrayList<Item> itemList);

    void showToast(@StringRes int stringRes);

    boolean onBackPressed();
}
