/*
 * Provides the agenda screens' presenters from the event, session, meeting, telemetry and
 * OpenUriProvider bindings of the graph above AgendaSubComponent. No provider is scoped, so each
 * injection builds a new presenter.
 */
package com.zalviren.carbon.dagger.controller.home.events.agenda;

import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.zalviren.carbon.provider.network.interactor.meeting.MeetingInteractor;
import com.zalviren.carbon.provider.network.interactor.session.SessionInteractor;
import com.zalviren.carbon.view.home.pages.events.agenda.AgendaToolbarPresenter;
import com.zalviren.carbon.view.home.pages.events.agenda.AgendaToolbarPresenterImpl;
import com.zalviren.carbon.view.home.pages.events.agenda.list.AgendaListPresenterImpl;
import com.zalviren.carbon.view.home.pages.events.agenda.my.MyAgendaListPresenter;
import com.zalviren.carbon.view.home.pages.events.agenda.my.MyAgendaListPresenterImpl;
import com.zalviren.carbon.view.home.pages.events.agendadetail.AgendaDetailPresenter;
import com.zalviren.carbon.view.home.pages.events.agendadetail.AgendaDetailPresenterImpl;
import com.drarerex.frame.provider.manager.OpenUriProvider;

import dagger.Module;
import dagger.Provides;

@Module
public class AgendaModule {

    @Provides
    AgendaToolbarPresenter provideAgendaToolbarPresenter(EventInteractor eventInteractor) {
        return new AgendaToolbarPresenterImpl(eventInteractor);
    }

    /**
     * Unlike the other providers, this one returns the concrete AgendaListPresenterImpl. An
     * injection site must therefore ask for that class, because a field typed with an interface
     * finds no binding here.
     */
    @Provides
    AgendaListPresenterImpl provideAgendaListPresenter(EventInteractor eventInteractor, SessionInteractor sessionInteractor, OpenUriProvider openUriProvider, CarbonTelemetryListener telemetry) {
        return new AgendaListPresenterImpl(eventInteractor, sessionInteractor, openUriProvider, telemetry);
    }

    /**
     * The personal agenda presenter adds MeetingInteractor but takes no telemetry.
     */
    @Provides
    MyAgendaListPresenter provideMyAgendaListPresenter(EventInteractor eventInteractor, SessionInteractor sessionInteractor, MeetingInteractor meetingInteractor, OpenUriProvider openUriProvider) {
        return new MyAgendaListPresenterImpl(eventInteractor, sessionInteractor, meetingInteractor, openUriProvider);
    }

    /**
     * Takes the same four dependencies as the list presenter.
     */
    @Provides
    AgendaDetailPresenter provideAgendaDetailPresenter(EventInteractor eventInteractor, SessionInteractor sessionInteractor, OpenUriProvider openUriProvider, CarbonTelemetryListener telemetry) {
        return new AgendaDetailPresenterImpl(eventInteractor, sessionInteractor, openUriProvider, telemetry);
    }
}
