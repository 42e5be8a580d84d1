/*
 * Day page over every session of a component. It injects its presenter from a new agenda
 * sub-component and is its own view, so the base class's fetching, filtering and updates run
 * through AgendaListPresenterImpl.
 */
package com.zalviren.carbon.view.home.pages.events.agenda.list;

import com.zalviren.carbon.view.home.pages.events.agenda.base.BaseAgendaListFragment;
import com.zalviren.carbon.view.home.pages.events.agenda.base.BaseAgendaListView;

import javax.inject.Inject;

/**
 * A day page of the whole agenda.
 */
public class AgendaListFragment extends BaseAgendaListFragment<BaseAgendaListView, AgendaListPresenterImpl> {

    @Inject
    protected AgendaListPresenterImpl presenter;

    @Override
    protected void initDagger() {
        super.initDagger();
        // super.initDagger runs first, then this fragment is injected, so presenter is set before
        // initPresenter returns it.
        createAgendaSubComponent().inject(this);
    }

    @Override
    protected AgendaListPresenterImpl initPresenter() {
        return presenter;
    }

    @Override
    protected BaseAgendaListView initBaseView() {
        return this;
    }

    public static class Builder extends BaseAgendaListFragment.Builder<Builder, AgendaListFragment> {

        @Override
        protected Class<AgendaListFragment> initClass() {
            return AgendaListFragment.class;
        }
    }
}
