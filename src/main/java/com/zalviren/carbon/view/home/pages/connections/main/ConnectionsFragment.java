/*
 * Lists the user's connections and filters them locally by a search query and an optional shared
 * event. The presenter sends the full list through fillItemList, incoming requests through
 * fillIncomingConnections and the filter events through setupToolbar, and each is kept in a field.
 * showFilteredList rebuilds the shown rows from the stored list whenever the query, the event
 * choice or the data change. A tap opens the detail fragment and a long press asks before
 * removing; request, accept, decline and export actions go back to the presenter.
 */
package com.zalviren.carbon.view.home.pages.connections.main;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalviren.carbon.R;
import com.zalviren.carbon.dagger.controller.home.HomeControllerComponent;
import com.zalviren.carbon.model.entity.Connection;
import com.zalviren.carbon.model.entity.Event;
import com.zalviren.carbon.provider.helper.ConnectionHelper;
import com.zalviren.carbon.view.home.HomeActivity;
import com.zalviren.carbon.view.home.pages.connections.detail.ConnectionDetailToolbarFragment;
import com.zalviren.carbon.view.home.pages.connections.main.adapter.ConnectionAdapter;
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter;
import com.drarerex.frame.view.fragment.BaseFragment;
import com.drarerex.frame.view.fragment.list.BaseListFragment;
import com.drarerex.frame.view.helper.MultiStateFrameLayout;

import java.util.ArrayList;

/**
 * Home tab 1: my connections, searchable and filtered by a shared event; incoming requests behind
 * the notification icon; export by email. Its views are bound by the committed _ViewBinding.
 */
public class ConnectionsFragment extends BaseListFragment<Connection, RecyclerView, ConnectionAdapter, ConnectionsView, ConnectionsPresenter>
        implements ConnectionsView {

    /**
     * These views are assigned by the view binding named in the class comment, which is why they
     * are package-visible.
     */
    SwipeRefreshLayout swipeRefreshConnectionList;
    ImageView imageFilter;
    ImageView imageNotification;
    SearchView searchView;
    MultiStateFrameLayout multiStateFrameLayout;
    RecyclerView recyclerView;
    View viewPopupAnchor;
    ImageView imageExport;

    private ConnectionsPresenter presenter;
    /**
     * The full, unfiltered list from the presenter; the rows on screen are always derived from it.
     */
    private ArrayList<Connection> connections = new ArrayList<>();
    private ArrayList<Connection> incomingConnections = new ArrayList<>();
    private ArrayList<Event> events = new ArrayList<>();
    /**
     * Null means all events; otherwise only connections that share this event are shown.
     */
    private Event selectedEvent;

    @Override
    protected int initLayoutId() {
        return R.layout.fragment_connections;
    }

    @Override
    protected ConnectionsPresenter initPresenter() {
        // Created once on the first initPresenter call and reused afterwards.
        if (presenter == null) {
            HomeControllerComponent component = HomeActivity.getHomeControllerComponent();
            presenter = new ConnectionsPresenterImpl(component.connectionInteractor(), component.eventInteractor(), component.meetingInteractor());
        }
        return presenter;
    }

    @Override
    protected ConnectionsView initBaseView() {
        return this;
    }

    @Override
    protected MultiStateFrameLayout initMultiStateLayout() {
        return multiStateFrameLayout;
    }

    @Override
    protected RecyclerView initRecyclerView() {
        return recyclerView;
    }

    @Override
    protected ConnectionAdapter initRecyclerAdapter() {
        // The first listener handles taps and the second handles long presses, in the order
        // ConnectionAdapter's constructor expects.
        return new ConnectionAdapter(new BaseRecyclerAdapter.ItemClickListener<Connection>() {
            @Override
            public void onItemClicked(Connection item) {
                openConnectionDetail(item);
            }
        }, new BaseRecyclerAdapter.ItemClickListener<Connection>() {
            @Override
            public void onItemClicked(Connection item) {
                new AlertDialog.Builder(requireContext())
                        .setMessage(R.string.connection_remove_question)
                        .setPositiveButton(R.string.connection_remove, (d, w) -> getPresenter().removeConnection(item.getUser().getId()))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The refresh spinner is stopped in fillItemList when new data arrives.
        swipeRefreshConnectionList.setOnRefreshListener(() -> getPresenter().refresh());
        imageNotification.setOnClickListener(v -> openRequestListPage());
        imageFilter.setOnClickListener(v -> openEventFilter());
        // Submitting and typing both refilter the stored list on each change; no new request is
        // made.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                showFilteredList();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                showFilteredList();
                return true;
            }
        });
        getPresenter().initItemList();
    }

    void onImageExportClick() {
        EditText editEmail = new EditText(requireContext());
        editEmail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        editEmail.setHint(R.string.email_hint);
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.connections_export)
                .setView(editEmail)
                .setPositiveButton(R.string.connections_export, (d, w) -> getPresenter().exportConnections(editEmail.getText().toString().trim()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void openConnectionDetail(Connection connection) {
        // The detail is added to the container that holds this fragment's view, and only the
        // connection id is set on the builder.
        addFragment(((View) getView().getParent()).getId(), new ConnectionDetailToolbarFragment.Builder()
                .connectionId(connection.getId())
                .build());
    }

    private void openEventFilter() {
        PopupMenu popupMenu = new PopupMenu(requireContext(), viewPopupAnchor);
        // Menu id 0 is all events and event i gets id i + 1. Example: events [A, B] give ids 0, 1
        // and 2, and picking id 2 selects events.get(1), which is B.
        popupMenu.getMenu().add(0, 0, 0, R.string.connections_all_events);
        for (int i = 0; i < events.size(); i++) {
            popupMenu.getMenu().add(0, i + 1, i + 1, events.get(i).getName());
        }
        popupMenu.setOnMenuItemClickListener(item -> {
            selectedEvent = item.getItemId() == 0 ? null : events.get(item.getItemId() - 1);
            showFilteredList();
            return true;
        });
        popupMenu.show();
    }

    /**
     * A connection is shown when it matches the query and, if an event is picked, shares that
     * event.
     */
    private void showFilteredList() {
        String query = searchView.getQuery().toString();
        ArrayList<Connection> filtered = new ArrayList<>();
        for (Connection connection : connections) {
            if (ConnectionHelper.checkSearchCondition(connection, query) && (selectedEvent == null || isSharedEvent(connection)))
                filtered.add(connection);
        }
        // Calls the base fillItemList directly. This class's own override stores its input as the
        // full list and calls back into this method, which would replace the stored list and loop.
        super.fillItemList(filtered);
    }

    private boolean isSharedEvent(Connection connection) {
        // A connection with no shared-event list never matches a picked event; events are compared
        // by id.
        if (connection.getEventsTogether() != null)
            for (Event event : connection.getEventsTogether())
                if (event.getId() == selectedEvent.getId()) return true;
        return false;
    }

    @Override
    public void fillItemList(ArrayList<Connection> items) {
        // The presenter's list becomes the source for filtering, and the visible rows are then
        // rebuilt from it.
        connections = items;
        swipeRefreshConnectionList.setRefreshing(false);
        showFilteredList();
    }

    @Override
    public void openRequestListPage() {
        // Dialog rows are built in the same order as incomingConnections, so the tapped index maps
        // straight back to the request. An empty list gives a dialog with only a title and cancel.
        String[] names = new String[incomingConnections.size()];
        for (int i = 0; i < names.length; i++) names[i] = incomingConnections.get(i).getUser().getFullName();
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.connections_requests)
                .setItems(names, (d, which) -> respondRequest(incomingConnections.get(which)))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void respondRequest(Connection connection) {
        // Accepting adds the user as a connection, and declining uses the same removeConnection
        // call as removing an existing connection.
        long userId = connection.getUser().getId();
        new AlertDialog.Builder(requireContext())
                .setMessage(connection.getUser().getFullName())
                .setPositiveButton(R.string.connection_accept, (d, w) -> getPresenter().addConnection(userId))
                .setNegativeButton(R.string.connection_decline, (d, w) -> getPresenter().removeConnection(userId))
                .show();
    }

    @Override
    public void fillIncomingConnections(ArrayList<Connection> connections) {
        incomingConnections = connections;
        // The notification icon is activated only while at least one request is waiting.
        imageNotification.setActivated(!connections.isEmpty());
    }

    @Override
    public void setupToolbar(ArrayList<Event> events) {
        this.events = events;
        // The filter icon is hidden when there are no events; a previously picked event stays
        // picked.
        imageFilter.setVisibility(events.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public static class Builder extends BaseFragment.CoreBuilder<Builder, ConnectionsFragment> {
        @Override
        protected Class<ConnectionsFragment> initClass() {
            return ConnectionsFragment.class;
        }
    }
}
