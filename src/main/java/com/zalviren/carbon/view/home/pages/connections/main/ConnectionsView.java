/*
 * Declares what the connections list view receives besides the list itself: incoming requests, the
 * events for the filter, the request dialog, and snackbar messages given as string resources.
 */
package com.zalviren.carbon.view.home.pages.connections.main;

import com.zalviren.carbon.model.entity.Connection;
import com.zalviren.carbon.model.entity.Event;
import com.drarerex.frame.view.fragment.list.BaseListFragmentView;

import java.util.ArrayList;

public interface ConnectionsView extends BaseListFragmentView<Connection> {

    void openRequestListPage();

    void fillIncomingConnections(ArrayList<Connection> connections);

    void setupToolbar(ArrayList<Event> events);

    void showSnackbar(int stringRes);

    void showSnackbarError(int stringRes);
}
