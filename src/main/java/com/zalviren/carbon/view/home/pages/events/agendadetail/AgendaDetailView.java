package com.zalviren.carbon.view.home.pages.events.agendadetail;

import com.zalviren.carbon.model.entity.Attendee;
import com.zalviren.carbon.model.entity.ConflictedSession;
import com.zalviren.carbon.model.entity.Session;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentView;

import java.util.List;

public interface AgendaDetailView extends BaseToolbarFragmentView {

    /**
     * Shows the session in the event's timezone; the reminder is offered when the component
     * enables it.
     */
    void showSession(Session session, String timezone, boolean isSessionReminderEnabled);

    void showSessionConflict(List<ConflictedSession> conflictedSessions);

    void showAttendees(List<Attendee> attendees);

    void onWatchOnDesktopLinkSent();

    void onNoteSaved();

    void onErrorState(String message);
}
