/*
 * Day page of my agenda. It injects MyAgendaListPresenter and is its own view, and it extends the
 * base update handling so that a newly joined session enters the list.
 */
package com.zalviren.carbon.view.home.pages.events.agenda.my;

import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.provider.helper.SessionHelper;
import com.zalviren.carbon.view.home.pages.events.agenda.base.BaseAgendaListFragment;

import java.util.ArrayList;

import javax.inject.Inject;

/**
 * A day page of my agenda: the sessions I joined and my meetings.
 */
public class MyAgendaListFragment extends BaseAgendaListFragment<MyAgendaListView, MyAgendaListPresenter> implements MyAgendaListView {

    @Inject
    protected MyAgendaListPresenter presenter;

    @Override
    protected void initDagger() {
        super.initDagger();
        createAgendaSubComponent().inject(this);
    }

    @Override
    protected MyAgendaListPresenter initPresenter() {
        return presenter;
    }

    @Override
    protected MyAgendaListView initBaseView() {
        return this;
    }

    /**
     * A session I just joined comes into the list, under its time header.
     */
    @Override
    protected void onSessionAdded(ArrayList<Session> wholeList, Session session) {
        // Only a joined session is added. An update for a session missing from this list that is
        // not joined leaves the list unchanged.
        if (SessionHelper.isJoined(session)) {
            wholeList.add(session);
            // The grown list goes to the presenter's header building rather than straight to
            // fillItemList.
            presenter.prepareHeaderManipulation(wholeList);
        }
    }

    public static class Builder extends BaseAgendaListFragment.Builder<Builder, MyAgendaListFragment> {

        @Override
        protected Class<MyAgendaListFragment> initClass() {
            return MyAgendaListFragment.class;
        }
    }
}
