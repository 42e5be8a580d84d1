/*
 * Loads every session of an agenda component for the whole-agenda pages and adds telemetry to
 * stream opening.
 */
package com.zalviren.carbon.view.home.pages.events.agenda.list;

import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.zalviren.carbon.provider.network.interactor.session.SessionInteractor;
import com.zalviren.carbon.view.home.pages.events.agenda.base.BaseAgendaListPresenterImpl;
import com.zalviren.carbon.view.home.pages.events.agenda.base.BaseAgendaListView;
import com.drarerex.frame.provider.manager.OpenUriProvider;

/**
 * Every session of an agenda component under its time headers; the page shows one day of them.
 */
public class AgendaListPresenterImpl extends BaseAgendaListPresenterImpl<BaseAgendaListView> {

    private final CarbonTelemetryListener telemetry;

    public AgendaListPresenterImpl(EventInteractor eventInteractor, SessionInteractor sessionInteractor, OpenUriProvider openUriProvider, CarbonTelemetryListener telemetry) {
        super(eventInteractor, sessionInteractor, openUriProvider);
        this.telemetry = telemetry;
    }

    @Override
    public void executeFetchingSessionList(long componentId, String componentParentId) {
        // The base call clears the list, and the fresh load starts after it;
        // SessionDisposableObserver fills the view on success.
        super.executeFetchingSessionList(componentId, componentParentId);
        addDisposable(prepareSessionList(componentId, componentParentId)
                .subscribeWith(new SessionDisposableObserver()));
    }

    @Override
    public void openStream(Session session, boolean isRecording) {
        // The replay click is tracked for a recording and the live click otherwise. Tracking is
        // added to the presenter's disposables before the stream opens, so both end together.
        addDisposable(isRecording ? telemetry.trackSessionWatchReplayClick(session) : telemetry.trackSessionWatchLiveClick(session));
        super.openStream(session, isRecording);
    }
}
