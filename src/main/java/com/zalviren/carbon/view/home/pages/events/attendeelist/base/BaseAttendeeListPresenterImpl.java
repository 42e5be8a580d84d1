/*
 * Holds the three interactors that attendee-like list presenters share and listens for connection
 * updates on an event bus.
 */
package com.zalviren.carbon.view.home.pages.events.attendeelist.base;

import com.zalviren.carbon.model.event.UpdateConnectionEvent;
import com.zalviren.carbon.provider.network.interactor.attendee.AttendeeInteractor;
import com.zalviren.carbon.provider.network.interactor.connection.ConnectionInteractor;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.google.common.eventbus.Subscribe;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.view.fragment.list.paginated.BasePaginatedListFragmentPresenterImpl;

/**
 * Attendee-like lists (attendees, connections, chat members); connection changes reach the
 * subclasses through handleUpdateConnectionEvent.
 */
public class BaseAttendeeListPresenterImpl<T, V extends BaseAttendeeListView<T>> extends BasePaginatedListFragmentPresenterImpl<T, V>
        implements BaseAttendeeListPresenter<T, V> {

    /**
     * Protected and final so subclasses call them directly; each is set once in the constructor.
     */
    protected final EventInteractor eventInteractor;
    protected final AttendeeInteractor attendeeInteractor;
    protected final ConnectionInteractor connectionInteractor;

    public BaseAttendeeListPresenterImpl(EventInteractor eventInteractor, AttendeeInteractor attendeeInteractor, ConnectionInteractor connectionInteractor) {
        this.eventInteractor = eventInteractor;
        this.attendeeInteractor = attendeeInteractor;
        this.connectionInteractor = connectionInteractor;
    }

    @Subscribe
    protected synchronized void handleUpdateConnectionEvent(UpdateConnectionEvent updateConnectionEvent) {
        Logger.debug(TAG, "handleUpdateConnectionEvent() called with: updateConnectionEvent = [" + updateConnectionEvent + "]");
    }
}
