/*
 * Shows one connection's profile, loaded by the id in the fragment arguments. onViewCreated builds
 * the meeting list, wires each button to a presenter call and then asks the presenter for the
 * connection. The presenter answers through setupView, which stores the connection, fills the
 * screen and asks for shared events and communities; these come back through the two fill methods.
 * The stored connection is the state that the save-contact button, the telemetry calls and the
 * export dialog share. Swiping a meeting row sends an answer through MeetingHelper and reloads the
 * list on the main thread.
 */
package com.zalviren.carbon.view.home.pages.connections.detail;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalviren.carbon.R;
import com.zalviren.carbon.core.CarbonApp;
import com.zalviren.carbon.dagger.controller.home.HomeControllerComponent;
import com.zalviren.carbon.model.entity.Connection;
import com.zalviren.carbon.model.entity.Event;
import com.zalviren.carbon.model.entity.Exchange;
import com.zalviren.carbon.model.entity.Meeting;
import com.zalviren.carbon.provider.helper.ConnectionHelper;
import com.zalviren.carbon.provider.helper.MeetingHelper;
import com.zalviren.carbon.view.home.HomeActivity;
import com.zalviren.carbon.view.home.pages.connections.detail.meeting.list.adapter.MeetingAdapter;
import com.drarerex.frame.provider.widget.swipe.ItemTouchHelperCallback;
import com.drarerex.frame.view.fragment.BaseFragment;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;

/**
 * A connection's profile: shared events and communities, meetings (in the meeting's timezone),
 * bookmark, note, message, meeting request and saving to the phone's contacts.
 */
public class ConnectionDetailToolbarFragment extends BaseToolbarFragment<ConnectionDetailView, ConnectionDetailPresenter>
        implements ConnectionDetailView {

    private static final String ARG_CONNECTION_ID = "connection_id";
    private static final String ARG_TIMEZONE = "timezone";

    /**
     * Created once on the first initPresenter call and returned on every later call.
     */
    private ConnectionDetailPresenter presenter;
    /**
     * Null until the first setupView. It marks the first load for telemetry and blocks the
     * save-contact button until data has arrived.
     */
    private Connection connection;
    /**
     * Read from the arguments in onViewCreated; getLong gives 0 if the builder never set it.
     */
    private long connectionId;
    private MeetingAdapter meetingAdapter;

    @Override
    protected int initLayoutId() {
        return R.layout.fragment_connection_detail;
    }

    @Override
    protected ConnectionDetailPresenter initPresenter() {
        if (presenter == null) {
            HomeControllerComponent component = HomeActivity.getHomeControllerComponent();
            presenter = new ConnectionDetailPresenterImpl(component.connectionInteractor(), component.eventInteractor());
        }
        return presenter;
    }

    @Override
    protected ConnectionDetailView initBaseView() {
        return this;
    }

    @Override
    public void onNavigationClick() {
        activityBackPress();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        connectionId = requireArguments().getLong(ARG_CONNECTION_ID);
        RecyclerView recyclerMeetings = view.findViewById(R.id.recycler_meeting_list);
        recyclerMeetings.setLayoutManager(new LinearLayoutManager(getContext()));
        meetingAdapter = new MeetingAdapter(null);
        // Swipes on meeting rows go to answerMeeting with the swiped meeting and the direction.
        meetingAdapter.setSwipeListener(this::answerMeeting);
        recyclerMeetings.setAdapter(meetingAdapter);
        new ItemTouchHelper(new ItemTouchHelperCallback(meetingAdapter, false, true)).attachToRecyclerView(recyclerMeetings);
        view.findViewById(R.id.button_message).setOnClickListener(v -> getPresenter().messageConnection(connectionId));
        view.findViewById(R.id.button_request_meeting).setOnClickListener(v -> getPresenter().requestMeeting(connectionId));
        // Before setupView has run, the connection is null and a tap does nothing.
        view.findViewById(R.id.button_save_contact).setOnClickListener(v -> {
            if (connection != null) getPresenter().exportConnection(getActivity(), connection.getUser());
        });
        view.findViewById(R.id.button_save_note).setOnClickListener(v -> getPresenter().updateNote(connectionId,
                ((EditText) view.findViewById(R.id.edit_note)).getText().toString()));
        ((CheckBox) view.findViewById(R.id.check_bookmark)).setOnCheckedChangeListener((button, checked) -> {
            // setupView calls setChecked, which also fires this listener; isPressed is false then,
            // so only a user tap is sent back to the presenter.
            if (button.isPressed()) getPresenter().updateBookmarkStatus(connectionId, checked);
        });
        // The result arrives later through setupView.
        getPresenter().executeConnection(connectionId);
    }

    @Override
    public void setupView(Connection connection) {
        // Tracked only while no connection is stored yet, so a reload of the same screen does not
        // count as a second view; this runs even when the view is already gone.
        if (this.connection == null) CarbonApp.getInstance().getAppComponent().carbonTelemetryListener().trackProfileView(connection.getUser());
        this.connection = connection;
        View view = getView();
        // The connection is still kept if the view has been destroyed, so the save-contact and
        // export paths can use it.
        if (view == null) return;
        setToolbarTitle(connection.getUser().getFullName());
        ((TextView) view.findViewById(R.id.text_connection_info)).setText(TextUtils.join("\n", nonEmpty(
                connection.getUser().getTitle(), connection.getUser().getCompany(), connection.getUser().getEmail())));
        // The note comes from the first exchange only; with no exchanges the note field keeps
        // whatever it already holds.
        if (connection.getExchanges() != null && !connection.getExchanges().isEmpty()) {
            Exchange exchange = connection.getExchanges().get(0);
            ((EditText) view.findViewById(R.id.edit_note)).setText(exchange.getNote());
        }
        ((CheckBox) view.findViewById(R.id.check_bookmark)).setChecked(connection.isBookmarked());
        showMeetings();
        // Shared events and communities come back through fillEventListTogether and
        // fillCommunityListTogether.
        getPresenter().checkEventListTogether(connection);
    }

    private void showMeetings() {
        // The meetings are read again from MeetingHelper for this connection id and copied into a
        // fresh list for the adapter.
        meetingAdapter.swapItems(new ArrayList<>(MeetingHelper.getConnectionMeetingList(connectionId)));
    }

    /**
     * A swiped meeting row: the connection's open offer is accepted to the end and declined to the
     * start; any other meeting is cancelled either way.
     */
    private void answerMeeting(Meeting meeting, int direction) {
        // A row whose source is another user, or that is no longer pending, is cancelled whatever
        // the direction. Only a pending meeting from this connection is accepted (END) or declined
        // (any other direction).
        int answer = meeting.getSourceId() != connectionId || !meeting.isPending() ? MeetingHelper.ANSWER_CANCEL
                : direction == ItemTouchHelper.END ? MeetingHelper.ANSWER_ACCEPT : MeetingHelper.ANSWER_DECLINE;
        // The callbacks run on the main thread because they touch the adapter and the snackbar.
        MeetingHelper.answerMeeting(HomeActivity.getHomeControllerComponent().meetingInteractor(), meeting.getId(), answer)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    // The fragment may have lost its view while the request ran. The reload brings
                    // the list in line with MeetingHelper's data after the swipe removed the row.
                    if (getView() != null) showMeetings();
                }, error -> {
                    if (getView() != null) {
                        // Reloading after a failure also puts the swiped row back, because the
                        // list is rebuilt from MeetingHelper.
                        showMeetings();
                        showSnackbarError(error.getMessage());
                    }
                });
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so both kinds of value are skipped; the
     * order of the rest is kept.
     */
    private static ArrayList<String> nonEmpty(String... values) {
        ArrayList<String> list = new ArrayList<>();
        for (String value : values) if (!TextUtils.isEmpty(value)) list.add(value);
        return list;
    }

    /**
     * Shows one event name per line. requireView throws if the view is gone, and the list must not
     * be null.
     */
    private void fillNames(int textId, ArrayList<Event> events) {
        ArrayList<String> names = new ArrayList<>();
        for (Event event : events) names.add(event.getName());
        ((TextView) requireView().findViewById(textId)).setText(TextUtils.join("\n", names));
    }

    @Override
    public void fillCommunityListTogether(ArrayList<Event> communities) {
        fillNames(R.id.text_communities_together, communities);
    }

    @Override
    public void fillEventListTogether(ArrayList<Event> events) {
        fillNames(R.id.text_events_together, events);
    }

    @Override
    public void showExportConnectionSuccessDialog(ConnectionHelper.ConnectionContact connectionContact) {
        // Uses the stored connection; the export is only started from the save-contact button,
        // which does nothing until a connection is stored.
        CarbonApp.getInstance().getAppComponent().carbonTelemetryListener().trackAddContact(connection.getUser());
        new AlertDialog.Builder(requireContext())
                .setMessage(connectionContact.isExisted() ? R.string.connection_contact_updated : R.string.connection_contact_saved)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Collects arguments in its own Bundle and merges them into the fragment's arguments in build,
     * where onViewCreated reads the connection id.
     */
    public static class Builder extends BaseFragment.CoreBuilder<Builder, ConnectionDetailToolbarFragment> {
        private final Bundle arguments = new Bundle();

        public Builder connectionId(long connectionId) {
            arguments.putLong(ARG_CONNECTION_ID, connectionId);
            return this;
        }

        public Builder timezone(String timezone) {
            arguments.putString(ARG_TIMEZONE, timezone);
            return this;
        }

        @Override
        protected Class<ConnectionDetailToolbarFragment> initClass() {
            return ConnectionDetailToolbarFragment.class;
        }

        @Override
        public ConnectionDetailToolbarFragment build() {
            ConnectionDetailToolbarFragment fragment = super.build();
            fragment.getArguments().putAll(arguments);
            return fragment;
        }
    }
}
