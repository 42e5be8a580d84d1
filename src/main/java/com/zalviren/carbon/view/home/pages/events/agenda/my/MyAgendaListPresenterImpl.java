/*
 * Loads and live-updates an agenda list of sessions that pass the joined check. A fetch first
 * waits 500 ms, then reads the component's sessions and appends accepted meetings from Realm whose
 * start falls inside those sessions' time span. It keeps only joined entries and turns them into a
 * headered list on the main thread. Session and meeting update events arrive through event-bus
 * subscriptions and are debounced per session id for 750 ms before being passed to updateItem.
 * Pending update timers live in a separate composite, which is replaced when a new session id
 * arrives and cleared when a view attaches.
 */
package com.zalviren.carbon.view.home.pages.events.agenda.my;

import com.zalviren.carbon.model.entity.Meeting;
import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.model.event.UpdateMeetingEvent;
import com.zalviren.carbon.model.event.UpdateSessionEvent;
import com.zalviren.carbon.provider.helper.MeetingHelper;
import com.zalviren.carbon.provider.helper.SessionHelper;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.zalviren.carbon.provider.network.interactor.meeting.MeetingInteractor;
import com.zalviren.carbon.provider.network.interactor.session.SessionInteractor;
import com.zalviren.carbon.view.home.pages.events.agenda.base.BaseAgendaListPresenterImpl;
import com.google.common.eventbus.Subscribe;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.manager.OpenUriProvider;
import com.drarerex.frame.provider.utils.DateHelper;
import com.drarerex.frame.provider.utils.ListUtils;
import com.drarerex.frame.provider.widget.FrameSingleObserver;
import com.drarerex.frame.provider.widget.WorkerDisposableSingleObserver;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MyAgendaListPresenterImpl extends BaseAgendaListPresenterImpl<MyAgendaListView> implements MyAgendaListPresenter {

    private final User user;
    private final MeetingInteractor meetingInteractor;
    /**
     * Holds the timers of pending update events for the current session id. It is replaced when a
     * different id arrives and is null after detachView.
     */
    private CompositeDisposable updateSessionDisposable;
    /**
     * Id of the session whose update was scheduled last; it is -1 until the first update.
     */
    private long lastUpdatedSessionId = -1;

    public MyAgendaListPresenterImpl(EventInteractor eventInteractor, SessionInteractor sessionInteractor, MeetingInteractor meetingInteractor, OpenUriProvider openUriProvider) {
        super(eventInteractor, sessionInteractor, openUriProvider);
        this.meetingInteractor = meetingInteractor;
        user = SessionManager.getCurrentUser();
    }

    @Override
    public void attachView(MyAgendaListView view, CompositeDisposable cd) {
        super.attachView(view, cd);
        // Cancels update timers still pending from before the attach; the composite itself stays
        // in place for reuse.
        clearUpdateSessionDisposable();
    }

    @Override
    protected long initListTaskDelay() {
        // Delay in milliseconds that is handed to the base presenter for its initial list task.
        return 500L;
    }

    @Override
    public void detachView(boolean r) {
        super.detachView(r);
        // Once the composite is gone, addUpdateSessionDisposable tracks no new timers until a
        // different session id creates a fresh one.
        updateSessionDisposable = null;
    }

    @Override
    public void executeFetchingSessionList(long componentId, String componentParentId) {
        super.executeFetchingSessionList(componentId, componentParentId);

        // The subscription is registered through addDisposable, and SessionDisposableObserver
        // handles the results.
        addDisposable(prepareSessionList(componentId, componentParentId)
                .subscribeWith(new SessionDisposableObserver()));
    }

    @Subscribe
    protected synchronized void handleUpdateMeetingEvent(UpdateMeetingEvent updateMeetingEvent) {
        Logger.debug(TAG, "handleUpdateMeetingEvent() called with: updateMeetingEvent = [" + updateMeetingEvent + "]");

        Meeting meeting = updateMeetingEvent.getObject();
        // A null meeting is ignored. Otherwise the meeting is converted to a session and goes
        // through the same debounce, keyed by the converted session's id, so meetings and sessions
        // share lastUpdatedSessionId.
        if (meeting != null)
            handleUpdateSessionEvent(new UpdateSessionEvent(MeetingHelper.createSession(meeting), updateMeetingEvent.isRemoved()));
    }

    /**
     * synchronized makes the id check, the composite swap and the timer registration a single step
     * for each event.
     */
    @Subscribe
    @Override
    protected synchronized void handleUpdateSessionEvent(UpdateSessionEvent updateSessionEvent) {
        Logger.debug(TAG, "handleUpdateSessionEvent() called with: updateSessionEvent = [" + updateSessionEvent + "]");

        Session session = updateSessionEvent.getObject();
        if (session != null) {
            // a repeated update of the same session replaces the one still pending
            long id = session.getId();
            // Only the immediately preceding id is compared. Ids 5 then 5 within 750 ms cancel the
            // first timer, so only the second update applies. Ids 5 then 7 start a new composite,
            // so both fire, and 5, 7, 5 fires all three.
            if (id != lastUpdatedSessionId) {
                lastUpdatedSessionId = id;
                createNextUpdateSessionCompositeDisposable();
            } else
                clearUpdateSessionDisposable();

            // Waits 750 ms on the io scheduler, then emits the event's session on the main thread.
            addUpdateSessionDisposable(Completable.timer(750L, TimeUnit.MILLISECONDS, Schedulers.io())
                    .andThen(Single.just(session))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new FrameSingleObserver<Session>() {
                        @Override
                        public void onSuccess(Session session) {
                            super.onSuccess(session);
                            // The flag is true when the event marks a removal or when the session
                            // no longer passes the joined check.
                            updateItem(session, updateSessionEvent.isRemoved() || !SessionHelper.isJoined(session));
                        }
                    }));
        }
    }

    @Override
    public void prepareHeaderManipulation(ArrayList<Session> sessionList) {
        // Works on a copy of the given list and keeps only items whose list item type is 2. It
        // rebuilds headers with getSessionListAsStarterHeader off the main thread and hands the
        // result to the view's fillItemList on the main thread.
        addDisposable(Single.just(new ArrayList<>(sessionList))
                .toObservable()
                .flatMapIterable(it -> it)
                .filter(it -> it.getListItemType() == 2)
                .toList()
                .map(ArrayList::new)
                .flatMap(SessionHelper::getSessionListAsStarterHeader)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new WorkerDisposableSingleObserver<ArrayList<Session>>(view, true) {
                    @Override
                    public void onSuccess(ArrayList<Session> sessionList) {
                        super.onSuccess(sessionList);
                        MyAgendaListPresenterImpl.this.view.fillItemList(sessionList);
                    }
                }));
    }

    @Override
    protected Single<ArrayList<Session>> prepareSessionList(long componentId, String componentParentId) {
        // The 500 ms timer runs before the fetch starts, so every load is delayed by at least that
        // long.
        return Completable.timer(500L, TimeUnit.MILLISECONDS, Schedulers.io())
                .andThen(eventInteractor.getComponentSessionsCopy(componentId)
                        .flatMap(sessionList -> {
                            // meetings that start within the sessions' time span are shown with them
                            if (ListUtils.isNotEmpty(sessionList))
                                return Single.create(emitter -> {
                                    // This point is reached only with a non-empty session list, so
                                    // meetings never show without sessions. The default Realm
                                    // instance is opened for each fetch and closed by
                                    // try-with-resources after emitting.
                                    try (Realm realm = Realm.getDefaultInstance()) {
                                        List<Meeting> meetingList = RealmInteractorImpl.copyArrayListProperties(realm, realm.where(Meeting.class).equalTo("status", "accepted").findAll());
                                        if (ListUtils.isNotEmpty(meetingList)) {
                                            ArrayList<Session> copySessionList = new ArrayList<>(sessionList);
                                            // The first element's start and the last element's end
                                            // bound the window, whatever order the list is in.
                                            Session session1 = copySessionList.get(0);
                                            Session session2 = copySessionList.get(copySessionList.size() - 1);
                                            Date session1StartTime = DateHelper.parseDate(session1.getStartTime(), componentParentId);
                                            Date session2EndTime = DateHelper.parseDate(session2.getEndTime(), componentParentId);
                                            for (Meeting meeting : meetingList) {
                                                Date meetingStartTime = DateHelper.parseDate(meeting.getStartTime(), componentParentId);
                                                // Both bounds are inclusive: in a 09:00 to 17:00
                                                // window, a meeting starting at 17:00 is added and
                                                // one at 17:01 is not. Added meetings go after the
                                                // sessions.
                                                if ((meetingStartTime.after(session1StartTime) || meetingStartTime.equals(session1StartTime))
                                                        && (meetingStartTime.before(session2EndTime) || meetingStartTime.equals(session2EndTime)))
                                                    copySessionList.add(MeetingHelper.createSession(meeting));
                                            }
                                            emitter.onSuccess(copySessionList);
                                        } else
                                            emitter.onSuccess(sessionList);
                                    }
                                });
                            else
                                return Single.just(sessionList);
                        })
                        .toObservable()
                        .flatMapIterable(it -> it)
                        .filter(SessionHelper::isJoined)
                        .toList()
                        .map(ArrayList::new))
                .flatMap(SessionHelper::getSessionListAsStarterHeader)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Cancels pending timers but leaves the composite usable; it does nothing after detachView.
     */
    private synchronized void clearUpdateSessionDisposable() {
        if (updateSessionDisposable != null)
            updateSessionDisposable.clear();
    }

    private synchronized void createNextUpdateSessionCompositeDisposable() {
        // The new composite is also registered as a presenter disposable. The previous composite
        // is not cleared, so timers pending for other sessions still fire.
        addDisposable(updateSessionDisposable = new CompositeDisposable());
    }

    private synchronized void addUpdateSessionDisposable(Disposable disposable) {
        // Timers scheduled while no composite exists are not tracked here.
        if (updateSessionDisposable != null)
            updateSessionDisposable.add(disposable);
    }
}
