/*
 * Declares the callbacks through which the connection detail presenter fills its screen: the
 * loaded connection, shared communities and events, an error message, and the result of saving to
 * contacts.
 */
package com.zalviren.carbon.view.home.pages.connections.detail;

import com.zalviren.carbon.model.entity.Connection;
import com.zalviren.carbon.model.entity.Event;
import com.zalviren.carbon.provider.helper.ConnectionHelper;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentView;

import java.util.ArrayList;

public interface ConnectionDetailView extends BaseToolbarFragmentView {

    void setupView(Connection connection);

    void fillCommunityListTogether(ArrayList<Event> communities);

    void fillEventListTogether(ArrayList<Event> events);

    void onErrorState(String errorMessage);

    void showExportConnectionSuccessDialog(ConnectionHelper.ConnectionContact connectionContact);
}
