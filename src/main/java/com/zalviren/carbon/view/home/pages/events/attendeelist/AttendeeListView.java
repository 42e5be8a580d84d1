package com.zalviren.carbon.view.home.pages.events.attendeelist;

import com.zalviren.carbon.model.entity.Attendee;
import com.zalviren.carbon.view.home.pages.events.attendeelist.base.BaseAttendeeListView;

public interface AttendeeListView extends BaseAttendeeListView<Attendee> {

    /** A ghost (no account) is written to instead: asks for the message. */
    void openContactDialog(Attendee attendee);

    void showSnackbar(int stringRes);
}
