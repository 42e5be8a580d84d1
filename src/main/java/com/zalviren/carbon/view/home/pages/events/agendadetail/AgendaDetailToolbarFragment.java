/*
 * Shows one session and forwards every button to AgendaDetailPresenter. The presenter is injected
 * through the agenda subcomponent, and sessionId comes from the Builder or the saved variables.
 * onViewCreated wires the clicks and then calls setupSession, which answers synchronously with
 * showSession or onErrorState. showSession redraws the whole screen each time the presenter has a
 * newer session. It also caches the event timezone that the conflict dialog later reuses.
 */
package com.zalviren.carbon.view.home.pages.events.agendadetail;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalviren.carbon.R;
import com.zalviren.carbon.view.event.groupchat.GroupChatActivity;
import com.zalviren.carbon.dagger.controller.home.events.agenda.AgendaModule;
import com.zalviren.carbon.model.entity.Attendee;
import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.model.entity.ConflictedSession;
import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.model.entity.SessionExchange;
import com.zalviren.carbon.provider.enums.ReminderOption;
import com.zalviren.carbon.provider.helper.SessionHelper;
import com.zalviren.carbon.view.home.pages.events.agenda.AgendaToolbarFragment;
import com.zalviren.carbon.view.home.pages.events.landing.EventLandingFragment;
import com.zalviren.carbon.view.home.pages.events.reminder.dialog.SessionReminderDialogFragment;
import com.zalviren.carbon.view.rating.RatingDetailActivity;
import com.drarerex.frame.model.VariableHolder;
import com.drarerex.frame.provider.utils.DateHelper;
import com.drarerex.frame.provider.widget.OnAsyncSetter;
import com.drarerex.frame.view.fragment.BaseFragment;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragment;
import com.drarerex.frame.view.helper.MultiStateFrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

/**
 * Detail of one session, read from Realm: its name, day and times in the event's timezone; my
 * agenda, its reminder and my note; who attends; its stream, and a link to watch it on a desktop.
 */
public class AgendaDetailToolbarFragment extends BaseToolbarFragment<AgendaDetailView, AgendaDetailPresenter> implements AgendaDetailView {

    /**
     * Null until initDagger injects it. initPresenter simply hands this instance to the base
     * class.
     */
    @Inject
    protected AgendaDetailPresenter presenter;

    /**
     * Set by Builder.build, and restored through willSaveVariables when the system recreates the
     * fragment.
     */
    private long sessionId;
    /**
     * Kept from the last showSession so that showSessionConflict formats the conflicting sessions
     * in the same zone.
     */
    private String timezone;

    @Override
    protected int initLayoutId() {
        return R.layout.fragment_agenda_detail_toolbar;
    }

    @Override
    protected int initNavigationIconRes() {
        return R.drawable.ic_arrow_back;
    }

    @Override
    protected void initDagger() {
        super.initDagger();
        // Relies on the event landing subcomponent already existing, which holds while the event
        // landing screen is open.
        EventLandingFragment.getEventLandingSubComponent().createAgendaSubComponent(new AgendaModule()).inject(this);
    }

    @Override
    protected AgendaDetailPresenter initPresenter() {
        return presenter;
    }

    @Override
    protected AgendaDetailView initBaseView() {
        return this;
    }

    @Override
    protected MultiStateFrameLayout initMultiStateLayout() {
        return requireView().findViewById(R.id.multiStateFrameLayout);
    }

    @Override
    public void onNavigationClick() {
        super.onNavigationClick();
        activityBackPress();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.text_session_join).setOnClickListener(v -> presenter.updateJoinStatus());
        // The note is read from the field at click time, so whatever is typed then is saved,
        // including an empty string.
        view.findViewById(R.id.button_save_note).setOnClickListener(v ->
                presenter.updateNote(((EditText) view.findViewById(R.id.edit_session_note)).getText().toString()));
        view.findViewById(R.id.button_session_attendees).setOnClickListener(v -> presenter.fetchAttendees());
        view.findViewById(R.id.button_watch_on_desktop).setOnClickListener(v -> presenter.sendWatchOnDesktopLink());
        view.findViewById(R.id.text_join_live_stream).setOnClickListener(v -> presenter.openStream(false));
        view.findViewById(R.id.text_view_recording).setOnClickListener(v -> presenter.openStream(true));
        // Listeners are attached first, because setupSession may redraw the screen before this
        // method returns.
        presenter.setupSession(sessionId);
    }

    @Override
    public void showSession(Session session, String timezone, boolean isSessionReminderEnabled) {
        // Cached for showSessionConflict.
        this.timezone = timezone;
        View view = requireView();
        // Start and end are formatted in the event's timezone rather than the device's. For
        // example, the time line reads like 9:00 AM - 10:30 AM.
        setToolbarTitle(session.getName());
        ((TextView) view.findViewById(R.id.text_session_name)).setText(session.getName());
        ((TextView) view.findViewById(R.id.text_session_date)).setText(DateHelper.formatInZone(session.getStartTime(), "EEE, MMM d", timezone));
        ((TextView) view.findViewById(R.id.text_session_time)).setText(DateHelper.formatInZone(session.getStartTime(), "h:mm aaa", timezone)
                + " - " + DateHelper.formatInZone(session.getEndTime(), "h:mm aaa", timezone));
        // The join text reads leave for a session in my agenda and join otherwise, matching the
        // toggle in updateJoinStatus.
        boolean isJoined = SessionHelper.isJoined(session);
        ((TextView) view.findViewById(R.id.text_session_join)).setText(isJoined ? R.string.session_leave : R.string.session_join);
        SessionExchange sessionExchange = session.getSessionExchange();
        // With no exchange record there is no reminder. The label then reads none, and the dialog
        // opens without a preselected option.
        ReminderOption current = sessionExchange != null ? SessionHelper.getReminderOption(sessionExchange.getReminderTime()) : null;
        TextView textReminder = view.findViewById(R.id.text_session_reminder);
        // A reminder is set on a session of my agenda.
        textReminder.setVisibility(isJoined && isSessionReminderEnabled ? View.VISIBLE : View.GONE);
        textReminder.setText(getReminderText(current));
        // The listener is replaced on every redraw, so it captures the current option from this
        // pass.
        textReminder.setOnClickListener(v -> {
            SessionReminderDialogFragment.Builder builder = new SessionReminderDialogFragment.Builder()
                    .setReminderOptions(Arrays.asList(ReminderOption.values()))
                    .reminderSelectionListener(presenter::updateReminder);
            if (current != null)
                builder.currentReminderOption(current);
            builder.build().show(getChildFragmentManager(), "reminder");
        });
        EditText editNote = view.findViewById(R.id.edit_session_note);
        // A note the user is typing is never overwritten by a redraw. A null note leaves the
        // field's text as it is.
        if (sessionExchange != null && sessionExchange.getNote() != null && !editNote.hasFocus())
            editNote.setText(sessionExchange.getNote());
        SessionHelper.handleStreamButtons(session, view.findViewById(R.id.text_join_live_stream), view.findViewById(R.id.text_view_recording));
        view.findViewById(R.id.button_watch_on_desktop).setVisibility(session.isStreamEnabled() ? View.VISIBLE : View.GONE);
        // Rated where the session's component takes ratings; the button shows my rating once given.
        Component component = session.getComponent();
        Button buttonRate = view.findViewById(R.id.button_session_rate);
        buttonRate.setVisibility(component != null && component.isRatingsEnabled() ? View.VISIBLE : View.GONE);
        // A rating of 0 counts as not rated. For example, a rating of 4 shows rate_given formatted
        // with 4.
        buttonRate.setText(sessionExchange != null && sessionExchange.getRating() > 0
                ? getString(R.string.rate_given, sessionExchange.getRating()) : getString(R.string.rate_action));
        // Uses the fragment's sessionId rather than the session object's id.
        buttonRate.setOnClickListener(v -> new RatingDetailActivity.Builder().sessionId(sessionId).start(requireContext()));
        // the session's group chat, where the session enables it
        view.findViewById(R.id.button_session_chat).setVisibility(session.isChatActive() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.button_session_chat).setOnClickListener(v -> new GroupChatActivity.Builder()
                .componentId(session.getComponentId()).sessionId(session.getId()).start(requireActivity()));
        // Switches the multi-state layout to its content, which leaves the error state if one was
        // shown.
        onContentState();
    }

    /**
     * Any option other than these three, and null, reads as no reminder.
     */
    private int getReminderText(@Nullable ReminderOption option) {
        if (option == ReminderOption.FIFTEEN_MIN)
            return R.string.reminder_fifteen_minutes;
        if (option == ReminderOption.THIRTY_MIN)
            return R.string.reminder_thirty_minutes;
        if (option == ReminderOption.SIXTY_MIN)
            return R.string.reminder_sixty_minutes;
        return R.string.reminder_none;
    }

    @Override
    public void showSessionConflict(List<ConflictedSession> conflictedSessions) {
        AgendaToolbarFragment.showSessionConflict(requireContext(), conflictedSessions, timezone);
    }

    @Override
    public void showAttendees(List<Attendee> attendees) {
        List<String> names = new ArrayList<>();
        // Attendees without a user are skipped. For example, three attendees with one missing user
        // give two lines.
        for (Attendee attendee : attendees)
            if (attendee.getUser() != null)
                names.add(attendee.getUser().getFullName());
        ((TextView) requireView().findViewById(R.id.text_session_attendees)).setText(names.isEmpty()
                ? getString(R.string.session_no_attendees) : android.text.TextUtils.join("\n", names));
    }

    @Override
    public void onWatchOnDesktopLinkSent() {
        showToast(R.string.session_watch_on_desktop_sent);
    }

    @Override
    public void onNoteSaved() {
        showToast(R.string.session_note_saved);
    }

    @Override
    protected List<VariableHolder> willSaveVariables() {
        List<VariableHolder> result = super.willSaveVariables();
        // The saved long comes back boxed, and the cast unboxes it into sessionId.
        result.add(new VariableHolder(sessionId, new OnAsyncSetter<Object>() {
            @Override
            public void onObjectResult(Object result) {
                sessionId = (long) result;
            }
        }));
        return result;
    }

    public static class Builder extends BaseFragment.CoreBuilder<Builder, AgendaDetailToolbarFragment> {

        private long sessionId;

        public Builder sessionId(long sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        @Override
        protected Class<AgendaDetailToolbarFragment> initClass() {
            return AgendaDetailToolbarFragment.class;
        }

        @Override
        public AgendaDetailToolbarFragment build() {
            AgendaDetailToolbarFragment result = super.build();
            // Set directly on the new instance, and carried across recreation by
            // willSaveVariables.
            result.sessionId = sessionId;
            return result;
        }
    }
}
