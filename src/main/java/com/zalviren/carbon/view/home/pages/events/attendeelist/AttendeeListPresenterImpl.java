/*
 * Loads an event's attendees a page at a time, keeps the raw rows of every page loaded so far, and
 * hands the view the whole rebuilt list after each page. init must set the ids first.
 * initItemList, refresh, setOrderType, setSelectedBadges and a finished connection action all
 * restart from the first page and drop the kept rows, while loadMore appends the next page from
 * the dynamic URL. The order is stored per component in AttendeeHelper and read again at each
 * load.
 */
package com.zalviren.carbon.view.home.pages.events.attendeelist;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.Attendee;
import com.zalviren.carbon.model.entity.Badge;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.model.entity.jsonapi.PaginationHolder;
import com.zalviren.carbon.provider.helper.AttendeeHelper;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.network.interactor.attendee.AttendeeInteractor;
import com.zalviren.carbon.provider.network.interactor.connection.ConnectionInteractor;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.zalviren.carbon.view.home.pages.events.attendeelist.base.BaseAttendeeListPresenterImpl;
import com.drarerex.frame.provider.utils.TextUtilsFrame;
import com.drarerex.frame.provider.widget.WorkerDisposableCompletableObserver;
import com.drarerex.frame.provider.widget.WorkerDisposableSingleObserver;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

/**
 * An event's attendees, page by page, in the order saved for the component (AttendeeHelper) and
 * filtered by the selected badges; the shown list is rebuilt with its "me" and letter headers
 * from all pages loaded.
 */
public class AttendeeListPresenterImpl extends BaseAttendeeListPresenterImpl<Attendee, AttendeeListView> implements AttendeeListPresenter {

    /**
     * Set only by init; every request and the stored order depend on them, so init must run before
     * initItemList.
     */
    private long eventId;
    private long componentId;
    private List<Badge> selectedBadges;
    /**
     * Raw attendees of all pages loaded since the last first-page load, without headers; changed
     * only inside loadPage's map step.
     */
    private final ArrayList<Attendee> loadedAttendees = new ArrayList<>();

    public AttendeeListPresenterImpl(EventInteractor eventInteractor, AttendeeInteractor attendeeInteractor, ConnectionInteractor connectionInteractor) {
        super(eventInteractor, attendeeInteractor, connectionInteractor);
    }

    @Override
    public void init(long eventId, long componentId) {
        this.eventId = eventId;
        this.componentId = componentId;
    }

    @Override
    public void initItemList() {
        super.initItemList();
        // the public overload takes the event id twice: once for the request, once for the rows' event
        loadPage(eventInteractor.getAttendeeListPage(false, eventId, eventId, null, false, selectedBadges, getOrderType()), true);
    }

    @Override
    public void refresh() {
        initItemList();
    }

    @Override
    public void loadMore() {
        // Nothing is requested once the pages are marked finished or when there is no next-page
        // URL to follow.
        if (!isMoreDataFinished() && TextUtilsFrame.isNotEmpty(getDynamicUrl())) {
            loadPage(eventInteractor.getAttendeeListPage(getDynamicUrl(), eventId, componentId), false);
        }
    }

    private void loadPage(Single<PaginationHolder<List<Attendee>>> page, boolean first) {
        // The order is read once here, so the headers of this load use the order in force when the
        // request was made.
        int orderType = getOrderType();
        addDisposable(page
                .flatMap(this::handlePaginationData)
                .map(attendees -> {
                    // A first page replaces what was kept and a later one is appended, so with
                    // pages of 20 rows the second load passes 40 rows to the helper.
                    if (first) loadedAttendees.clear();
                    loadedAttendees.addAll(attendees);
                    // A copy is passed, so whatever the helper does to its list leaves
                    // loadedAttendees unchanged. This step runs before observeOn, on the thread
                    // the page Single emits on.
                    return AttendeeHelper.getAttendeeListWithHeader(componentId, new ArrayList<>(loadedAttendees), orderType);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new WorkerDisposableSingleObserver<ArrayList<Attendee>>(view, first) {
                    @Override
                    public void onSuccess(ArrayList<Attendee> attendees) {
                        super.onSuccess(attendees);
                        // The view always receives the complete list built from all loaded pages,
                        // not just the new page.
                        AttendeeListPresenterImpl.this.view.fillItemList(attendees);
                    }
                }));
    }

    @Override
    public int getOrderType() {
        return AttendeeHelper.getOrderType(componentId);
    }

    @Override
    public void setOrderType(int orderType) {
        // The new order is stored first so that the reload's getOrderType call reads it.
        AttendeeHelper.setOrderType(orderType, componentId);
        initItemList();
    }

    @Override
    public ArrayList<Badge> getEventBadges() {
        // Blocks the calling thread on the badge query; the result is copied while the realm is
        // open, and try-with-resources closes the realm afterwards.
        try (Realm realm = Realm.getDefaultInstance()) {
            return RealmInteractorImpl.copyArrayListProperties(realm, eventInteractor.getEventBadges(realm, eventId).blockingGet());
        }
    }

    @Override
    public List<Badge> getSelectedBadges() {
        return selectedBadges;
    }

    @Override
    public void setSelectedBadges(List<Badge> badges) {
        // The list is kept as given, not copied, and the attendees reload from the first page with
        // this filter.
        selectedBadges = badges;
        initItemList();
    }

    /**
     * As the group chat's user dialog does: a ghost is written to; a friend, or a request I sent, is
     * removed; anyone else gets a connection request (or has theirs accepted). The list is loaded
     * again after it.
     */
    @Override
    public void checkAction(Attendee attendee) {
        User user = attendee.getUser();
        // Ghosts get no connection call here; the view opens its contact dialog instead.
        if (user.isGhost()) {
            view.openContactDialog(attendee);
            return;
        }
        // the user carries the state of the stored connection (the page's attendees are matched with it)
        Completable action = user.isFriend() || (user.isPending() && user.isSourceMyself())
                ? connectionInteractor.removeConnection(user.getId())
                : connectionInteractor.addConnection(user.getId()).ignoreElement();
        // Both branches are Completables, because ignoreElement drops the add call's result value;
        // once the call completes, the list reloads from the first page so the rows show the new
        // connection state.
        addDisposable(action.observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new WorkerDisposableCompletableObserver(view, true) {
                    @Override
                    public void onComplete() {
                        super.onComplete();
                        initItemList();
                    }
                }));
    }

    @Override
    public void contactAttendee(Attendee attendee, String message) {
        // The contact call uses the event id and the attendee's own id, not the user's id; on
        // success it only shows a snackbar and does not reload the list.
        addDisposable(connectionInteractor.contactAttendee(eventId, attendee.getId(), message)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new WorkerDisposableCompletableObserver(view, true) {
                    @Override
                    public void onComplete() {
                        super.onComplete();
                        view.showSnackbar(R.string.item_contact_success);
                    }
                }));
    }
}
