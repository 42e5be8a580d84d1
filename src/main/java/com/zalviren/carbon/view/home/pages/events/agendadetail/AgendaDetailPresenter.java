package com.zalviren.carbon.view.home.pages.events.agendadetail;

import com.zalviren.carbon.provider.enums.ReminderOption;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentPresenter;

public interface AgendaDetailPresenter extends BaseToolbarFragmentPresenter<AgendaDetailView> {

    /**
     * Shows the stored session, or the error state when it is not stored.
     */
    void setupSession(long sessionId);

    /**
     * Joins the session when it is not in my agenda, else leaves it.
     */
    void updateJoinStatus();

    void updateReminder(ReminderOption reminderOption);

    void updateNote(String note);

    void fetchAttendees();

    void sendWatchOnDesktopLink();

    void openStream(boolean isRecording);
}
