/*
 * The contract the attendee-list screen calls: it scopes the list to an event and component, sets
 * its order and badge filter, and passes on connection and contact actions for a row.
 */
package com.zalviren.carbon.view.home.pages.events.attendeelist;

import com.zalviren.carbon.model.entity.Attendee;
import com.zalviren.carbon.model.entity.Badge;
import com.zalviren.carbon.view.home.pages.events.attendeelist.base.BaseAttendeeListPresenter;

import java.util.ArrayList;
import java.util.List;

public interface AttendeeListPresenter extends BaseAttendeeListPresenter<Attendee, AttendeeListView> {

    /**
     * Must be called before the list is loaded, since the page requests and the stored order use
     * these ids.
     */
    void init(long eventId, long componentId);

    int getOrderType();

    void setOrderType(int orderType);

    ArrayList<Badge> getEventBadges();

    List<Badge> getSelectedBadges();

    void setSelectedBadges(List<Badge> badges);

    void checkAction(Attendee attendee);

    /** Sends the message to a ghost attendee through the contact route. */
    void contactAttendee(Attendee attendee, String message);
}
