/*
 * Drives one session's detail screen. setupSession must run first: it loads the session and its
 * component from Realm and fills the session and component fields. Every later action reads those
 * fields to build its server request. Each request runs on the io scheduler and returns on the
 * main thread. SessionObserver then stores the server's session, posts UpdateSessionEvent and
 * redraws the view. handleUpdateSessionEvent redraws from Realm when another screen changes the
 * same session.
 */
package com.zalviren.carbon.view.home.pages.events.agendadetail;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.Attendee;
import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.model.entity.ConflictedSession;
import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.model.entity.jsonapi.PaginationHolder;
import com.zalviren.carbon.model.event.UpdateSessionEvent;
import com.zalviren.carbon.provider.enums.ReminderOption;
import com.zalviren.carbon.provider.helper.EventHelper;
import com.zalviren.carbon.provider.helper.SessionHelper;
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.zalviren.carbon.provider.network.interactor.session.SessionInteractor;
import com.google.common.eventbus.Subscribe;
import com.drarerex.frame.provider.helper.ResourceHelper;
import com.drarerex.frame.provider.manager.OpenUriProvider;
import com.drarerex.frame.provider.widget.WorkerDisposableCompletableObserver;
import com.drarerex.frame.provider.widget.WorkerDisposableSingleObserver;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentPresenterImpl;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;

import java.util.List;

/**
 * One session's detail: my agenda, reminder and note, who attends, the stream and a link to watch
 * it on a desktop.
 */
public class AgendaDetailPresenterImpl extends BaseToolbarFragmentPresenterImpl<AgendaDetailView> implements AgendaDetailPresenter {

    /**
     * Not read by any method here; the event timezone comes from EventHelper instead.
     */
    private final EventInteractor eventInteractor;
    private final SessionInteractor sessionInteractor;
    private final OpenUriProvider openUriProvider;
    private final CarbonTelemetryListener telemetry;
    /**
     * Both fields stay null until setupSession finds them. The request methods below read them
     * without null checks, so they assume setupSession found both the session and its component.
     */
    private Session session;
    private Component component;

    public AgendaDetailPresenterImpl(EventInteractor eventInteractor, SessionInteractor sessionInteractor, OpenUriProvider openUriProvider, CarbonTelemetryListener telemetry) {
        this.eventInteractor = eventInteractor;
        this.sessionInteractor = sessionInteractor;
        this.openUriProvider = openUriProvider;
        this.telemetry = telemetry;
    }

    @Override
    public void setupSession(long sessionId) {
        // The component is read inside the try block because getComponent needs the open Realm.
        // The instance is closed before the view is touched.
        try (Realm realm = Realm.getDefaultInstance()) {
            session = SessionHelper.updateSessionFromRealm(realm, SessionHelper.getSession(realm, sessionId));
            component = session != null ? session.getComponent(realm) : null;
        }
        // A missing session or component ends here with the error state. No telemetry is sent and
        // showSession is never called.
        if (session == null || component == null) {
            view.onErrorState(ResourceHelper.getString(R.string.please_try_again));
            return;
        }
        addDisposable(telemetry.trackSessionView(session));
        showSession();
    }

    private void showSession() {
        // The event timezone is looked up by the component's event id on every redraw, so the view
        // always formats times in the event's zone.
        view.showSession(session, EventHelper.getEventTimezone(component.getEventId()), component.isSessionReminderEnabled());
    }

    /**
     * A session changed elsewhere (rated, for one) is shown again as it is stored.
     */
    @Subscribe
    public void handleUpdateSessionEvent(UpdateSessionEvent updateSessionEvent) {
        Session updated = updateSessionEvent.getObject();
        // Events for other sessions, or events arriving before setupSession succeeded or after the
        // view detached, are ignored. Ids are compared as primitives.
        if (view == null || session == null || updated == null || updated.getId() != session.getId())
            return;
        try (Realm realm = Realm.getDefaultInstance()) {
            // The stored copy is shown rather than the event's object. If Realm no longer has the
            // session, the result is null and the current session stays on screen.
            updated = SessionHelper.updateSessionFromRealm(realm, SessionHelper.getSession(realm, session.getId()));
        }
        if (updated != null) {
            session = updated;
            showSession();
        }
    }

    private <T> Single<T> onMain(Single<T> single) {
        // Lets the observers below touch the view safely, because they run on the main thread.
        return single.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Shows the session as the server left it, and tells every agenda list.
     */
    private class SessionObserver extends WorkerDisposableSingleObserver<Session> {

        SessionObserver() {
            super(view, false);
        }

        @Override
        public void onSuccess(Session updatedSession) {
            super.onSuccess(updatedSession);
            // The session is replaced and the event is posted even when the view has gone, so
            // other agenda lists still learn of the change.
            session = updatedSession;
            eventBusManager.post(new UpdateSessionEvent(updatedSession));
            if (view != null)
                showSession();
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            if (view == null)
                return;
            // A join that overlaps other sessions carries its conflicting sessions in the error.
            // Those open the conflict view; any other error shows its message as a snackbar.
            List<ConflictedSession> conflictedSessions = SessionHelper.getConflictedSessions(e);
            if (conflictedSessions != null)
                view.showSessionConflict(conflictedSessions);
            else
                view.showSnackbarError(e.getMessage());
        }
    }

    @Override
    public void updateJoinStatus() {
        // The requested state is the opposite of the current one. A session in my agenda is left,
        // any other is joined.
        addDisposable(onMain(sessionInteractor.updateJoinStatusJsonApi(component.getEventId(), component.getId(), session.getId(), !SessionHelper.isJoined(session), null))
                .subscribeWith(new SessionObserver()));
    }

    @Override
    public void updateReminder(ReminderOption reminderOption) {
        // Sends the option's value, so reminderOption must be non-null.
        addDisposable(onMain(sessionInteractor.updateReminder(component.getEventId(), component.getId(), session.getId(), reminderOption.getValue()))
                .subscribeWith(new SessionObserver()));
    }

    @Override
    public void updateNote(String note) {
        // Calling super.onSuccess first stores and broadcasts the saved session before onNoteSaved
        // confirms the save.
        addDisposable(onMain(sessionInteractor.updateNote(component.getEventId(), component.getId(), session.getId(), note))
                .subscribeWith(new SessionObserver() {
                    @Override
                    public void onSuccess(Session updatedSession) {
                        super.onSuccess(updatedSession);
                        if (view != null)
                            view.onNoteSaved();
                    }
                }));
    }

    @Override
    public void fetchAttendees() {
        // Only the one page returned is shown. No later pages are requested from here.
        addDisposable(onMain(sessionInteractor.getAttendeeListPage(true, null, component.getEventId(), component.getId(), session.getId()))
                .subscribeWith(new WorkerDisposableSingleObserver<PaginationHolder<List<Attendee>>>(view, false) {
                    @Override
                    public void onSuccess(PaginationHolder<List<Attendee>> page) {
                        super.onSuccess(page);
                        if (view != null)
                            view.showAttendees(page.getPaginatedData());
                    }
                }));
    }

    @Override
    public void sendWatchOnDesktopLink() {
        // The click is tracked before the request and whatever its outcome.
        addDisposable(telemetry.trackSessionWatchOnDesktopClick(session));
        // Scheduled inline rather than through onMain, because onMain only accepts a Single and
        // this request is a Completable.
        addDisposable(sessionInteractor.sendWatchOnDesktopLink(component.getEventId(), component.getId(), session.getId(), session.getStreamUrl())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new WorkerDisposableCompletableObserver(view, false) {
                    @Override
                    public void onComplete() {
                        super.onComplete();
                        if (view != null)
                            view.onWatchOnDesktopLinkSent();
                    }
                }));
    }

    @Override
    public void openStream(boolean isRecording) {
        // isRecording picks which click is tracked. For example, true tracks a replay click and
        // false a live click. The same openStreamItem call runs either way.
        addDisposable(isRecording ? telemetry.trackSessionWatchReplayClick(session) : telemetry.trackSessionWatchLiveClick(session));
        addDisposable(SessionHelper.openStreamItem(openUriProvider, session)
                .subscribeWith(new WorkerDisposableCompletableObserver(view, false)));
    }
}
