/*
 * Loads an agenda component's sessions and keeps the shown list in step with session changes.
 * prepareSessionList fetches a copy of the component's sessions, waits initListTaskDelay, and
 * turns the list into one with headers. Work runs off the main thread and results arrive on it,
 * where subclasses subscribe with SessionDisposableObserver to fill the view. UpdateSessionEvent
 * posts from the event bus reach the view's updateItem. Joining or leaving posts such an event on
 * success, so every subscribed list follows the change.
 */
package com.zalviren.carbon.view.home.pages.events.agenda.base;

import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.model.entity.ConflictedSession;
import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.model.event.UpdateSessionEvent;
import com.zalviren.carbon.provider.helper.ComponentHelper;
import com.zalviren.carbon.provider.helper.SessionHelper;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.zalviren.carbon.provider.network.interactor.session.SessionInteractor;
import com.drarerex.frame.provider.manager.OpenUriProvider;
import com.drarerex.frame.provider.widget.WorkerDisposableCompletableObserver;
import com.drarerex.frame.provider.widget.WorkerDisposableSingleObserver;
import com.drarerex.frame.view.fragment.list.BaseListFragmentPresenterImpl;
import com.google.common.eventbus.Subscribe;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Session list of an agenda component: its sessions with day headers, kept current from session
 * update events.
 */
public abstract class BaseAgendaListPresenterImpl<V extends BaseAgendaListView> extends BaseListFragmentPresenterImpl<Session, V> implements BaseAgendaListPresenter {

    /**
     * Fields are set once by the constructor from the subclass's injected dependencies.
     */
    protected final EventInteractor eventInteractor;
    protected final SessionInteractor sessionInteractor;
    protected final OpenUriProvider openUriProvider;

    protected BaseAgendaListPresenterImpl(EventInteractor eventInteractor, SessionInteractor sessionInteractor, OpenUriProvider openUriProvider) {
        this.eventInteractor = eventInteractor;
        this.sessionInteractor = sessionInteractor;
        this.openUriProvider = openUriProvider;
    }

    /**
     * Wait in milliseconds before a fetched list is shown.
     */
    protected long initListTaskDelay() {
        // The default is no wait; subclasses override this to hold back a fetched list.
        return 0L;
    }

    /**
     * Clears the list; the joined-state lists of subclasses load their own.
     */
    @Override
    public void executeFetchingSessionList(long componentId, String componentParentId) {
        // The old list is cleared first so stale rows are not shown, and subclasses start their
        // own load after calling this.
        clear();
    }

    protected Single<ArrayList<Session>> prepareSessionList(long componentId, String componentParentId) {
        // The delay moves emissions onto the computation scheduler, so header building runs there.
        // The fetch itself is subscribed on io, and the result is delivered on the main thread.
        return eventInteractor.getComponentSessionsCopy(componentId)
                .delay(initListTaskDelay(), TimeUnit.MILLISECONDS, Schedulers.computation())
                .flatMap(SessionHelper::getSessionListAsStarterHeader)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The method is synchronized so events posted from several threads are handled one at a time.
     * Events carrying no session are ignored.
     */
    @Subscribe
    protected synchronized void handleUpdateSessionEvent(UpdateSessionEvent updateSessionEvent) {
        Session session = updateSessionEvent.getObject();
        if (session != null)
            updateItem(session, updateSessionEvent.isRemoved());
    }

    protected void updateItem(Session session, boolean remove) {
        // The event is dropped while no view is attached.
        if (view != null)
            view.updateItem(session, remove);
    }

    @Override
    public void updateJoinStatus(Session session) {
        // When the session's component is not known, no request is sent and nothing is shown.
        Component component = ComponentHelper.getComponent(session.getComponentId());
        if (component == null)
            return;
        // The requested state is the opposite of the current one: a joined session sends false,
        // and a session not joined sends true.
        addDisposable(sessionInteractor.updateJoinStatusJsonApi(component.getEventId(), component.getId(), session.getId(), !SessionHelper.isJoined(session), null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new WorkerDisposableSingleObserver<Session>(view, false) {
                    @Override
                    public void onSuccess(Session updatedSession) {
                        super.onSuccess(updatedSession);
                        // Every agenda list of the component, my agenda included, follows the change.
                        eventBusManager.post(new UpdateSessionEvent(updatedSession));
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // When the error carries conflicts, the conflict dialog is shown;
                        // otherwise the error message goes to a snackbar, and nothing is shown
                        // without a view.
                        List<ConflictedSession> conflictedSessions = SessionHelper.getConflictedSessions(e);
                        if (view == null)
                            return;
                        if (conflictedSessions != null)
                            view.showSessionConflict(conflictedSessions);
                        else
                            view.showSnackbarError(e.getMessage());
                    }
                }));
    }

    @Override
    public void openStream(Session session, boolean isRecording) {
        // The opening call is kept with the presenter's disposables, so it ends together with
        // them.
        addDisposable(SessionHelper.openStreamItem(openUriProvider, session)
                .subscribeWith(new WorkerDisposableCompletableObserver(view, false)));
    }

    /**
     * The observer captures view when it is constructed, so create one per fetch while the view is
     * attached.
     */
    protected class SessionDisposableObserver extends WorkerDisposableSingleObserver<ArrayList<Session>> {

        public SessionDisposableObserver() {
            super(view, true);
        }

        @Override
        public void onSuccess(ArrayList<Session> sessionList) {
            super.onSuccess(sessionList);
            fillItemList(sessionList);
        }
    }
}
