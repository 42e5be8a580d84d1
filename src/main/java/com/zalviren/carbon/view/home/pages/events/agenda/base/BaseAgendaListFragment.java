/*
 * Shows one day of an agenda component's sessions as a list page inside the agenda host, which is
 * the parent fragment when that is an AgendaToolbarFragment. A subclass's Builder stores the
 * component id, timezone and day through setPage, and willSaveVariables restores them after
 * recreation. Both must be in place before the view is created, because the adapter is built from
 * them and onViewCreated starts the fetch with them. The presenter's results come back through
 * fillItemList and updateItem, and each of these also switches between the content state and the
 * no-sessions state. refilter lets the host push a changed filter into a page that already exists.
 */
package com.zalviren.carbon.view.home.pages.events.agenda.base;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.zalviren.carbon.R;
import com.zalviren.carbon.core.CarbonApp;
import com.zalviren.carbon.dagger.controller.home.events.agenda.AgendaModule;
import com.zalviren.carbon.dagger.controller.home.events.agenda.AgendaSubComponent;
import com.zalviren.carbon.model.entity.ConflictedSession;
import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.view.home.pages.events.agenda.AgendaToolbarFragment;
import com.zalviren.carbon.view.home.pages.events.agenda.adapter.AgendaAdapter;
import com.zalviren.carbon.view.home.pages.events.landing.EventLandingFragment;
import com.drarerex.frame.model.VariableHolder;
import com.drarerex.frame.model.Day;
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter;
import com.drarerex.frame.provider.helper.EndlessScrollListener;
import com.drarerex.frame.view.fragment.BaseFragment;
import com.drarerex.frame.view.fragment.list.BaseListFragment;
import com.drarerex.frame.view.helper.MultiStateFrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * One day page of an agenda: the component's sessions (and meetings) of that day under their time
 * headers, filtered as the agenda host says. A row opens the session detail, its toggle joins or
 * leaves the session, its stream buttons open the live stream or the recording.
 */
public abstract class BaseAgendaListFragment<V extends BaseAgendaListView, P extends BaseAgendaListPresenter>
        extends BaseListFragment<Session, RecyclerView, AgendaAdapter, V, P> implements BaseAgendaListView {

    /**
     * Page settings written only by setPage and the restore callbacks. They are read when the
     * adapter is built and when fetching starts, and stay 0 or null if the builder's page was
     * never called.
     */
    protected long componentId;
    protected String timezone;
    protected Day day;

    /**
     * Each call builds a new agenda sub-component on the event landing's sub-component, with a
     * fresh AgendaModule; subclasses use it to inject themselves in initDagger.
     */
    protected static AgendaSubComponent createAgendaSubComponent() {
        return EventLandingFragment.getEventLandingSubComponent().createAgendaSubComponent(new AgendaModule());
    }

    @Override
    protected int initLayoutId() {
        return R.layout.fragment_agenda_list;
    }

    @Override
    protected MultiStateFrameLayout initMultiStateLayout() {
        return requireView().findViewById(R.id.multiStateFrameLayout);
    }

    @Override
    protected RecyclerView initRecyclerView() {
        return requireView().findViewById(R.id.recycler_agenda_list);
    }

    @Nullable
    @Override
    protected EndlessScrollListener initEndlessScrollListener() {
        // With no endless-scroll listener, the list never asks for more items while scrolling.
        return null;
    }

    @Override
    protected AgendaAdapter initRecyclerAdapter() {
        // The four listeners are, in order, row click, join toggle, live stream and recording, and
        // the adapter also takes the timezone set by setPage.
        AgendaAdapter adapter = new AgendaAdapter(
                new BaseRecyclerAdapter.ItemClickListener<Session>() {
                    @Override
                    public void onItemClicked(Session session) {
                        // Meetings open nothing, and neither does a row when no host is present;
                        // the click is tracked only when a detail actually opens.
                        if (!session.isMeeting() && getAgendaHost() != null) {
                            CarbonApp.getInstance().getAppComponent().carbonTelemetryListener().trackSessionClick(session);
                            getAgendaHost().openSessionDetail(session.getId());
                        }
                    }
                },
                new BaseRecyclerAdapter.ItemClickListener<Session>() {
                    @Override
                    public void onItemClicked(Session session) {
                        getPresenter().updateJoinStatus(session);
                    }
                }, timezone, true,
                new BaseRecyclerAdapter.ItemClickListener<Session>() {
                    @Override
                    public void onItemClicked(Session session) {
                        getPresenter().openStream(session, false);
                    }
                },
                new BaseRecyclerAdapter.ItemClickListener<Session>() {
                    @Override
                    public void onItemClicked(Session session) {
                        getPresenter().openStream(session, true);
                    }
                });
        // The day and the host's current filter go on the adapter before it is returned, so a page
        // created after the filter changed starts with it.
        adapter.setActiveDay(day);
        if (getAgendaHost() != null)
            getAgendaHost().applyFilter(adapter);
        return adapter;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The timezone travels as the presenter's second argument, and the fetched list arrives
        // later through fillItemList.
        getPresenter().executeFetchingSessionList(componentId, timezone);
    }

    @Nullable
    private AgendaToolbarFragment getAgendaHost() {
        return getParentFragment() instanceof AgendaToolbarFragment ? (AgendaToolbarFragment) getParentFragment() : null;
    }

    /**
     * Shows the filter the host holds now.
     */
    public void refilter() {
        // Before the adapter exists this does nothing, since a new adapter takes the host's filter
        // itself. Filtering with an empty query applies the new filter, and onListState then shows
        // the empty state if nothing is left.
        if (listadapter != null && getAgendaHost() != null) {
            getAgendaHost().applyFilter(listadapter);
            listadapter.filter("");
            onListState();
        }
    }

    private void onListState() {
        // The empty state depends on getItemCountAsItemType, not on the total row count.
        if (listadapter.getItemCountAsItemType() == 0)
            onNoDataState(getString(R.string.agenda_no_sessions));
        else
            onContentState();
    }

    @Override
    public void fillItemList(ArrayList<Session> items) {
        super.fillItemList(items);
        onListState();
    }

    @Override
    public void updateItem(Session session, boolean remove) {
        // This works on a copy of the whole list rather than the filtered rows, so sessions hidden
        // by the filter keep their place. For example, when a session is found, remove drops it
        // and otherwise its row is replaced; when it is missing, remove does nothing and otherwise
        // onSessionAdded decides, which here does nothing.
        ArrayList<Session> wholeList = new ArrayList<>(listadapter.getWholeItemList());
        int index = wholeList.indexOf(session);
        if (index >= 0) {
            if (remove)
                wholeList.remove(index);
            else
                wholeList.set(index, session);
            fillItemList(wholeList);
        } else if (!remove)
            onSessionAdded(wholeList, session);
    }

    /**
     * A session this list does not hold yet came in; the list of all sessions already holds each.
     */
    protected void onSessionAdded(ArrayList<Session> wholeList, Session session) {
    }

    @Override
    public void showSessionConflict(List<ConflictedSession> conflictedSessions) {
        // The conflict dialog belongs to the toolbar and gets this page's timezone for showing
        // times.
        AgendaToolbarFragment.showSessionConflict(requireContext(), conflictedSessions, timezone);
    }

    /**
     * Called by Builder.build right after the instance is created.
     */
    protected void setPage(long componentId, String timezone, Day day) {
        this.componentId = componentId;
        this.timezone = timezone;
        this.day = day;
    }

    /** What the builder set comes back when the system recreates this screen. */
    @Override
    protected List<VariableHolder> willSaveVariables() {
        List<VariableHolder> result = super.willSaveVariables();
        // The restore callbacks cast the saved values back, and the long is unboxed.
        result.add(new VariableHolder(componentId, value -> componentId = (long) value));
        result.add(new VariableHolder(timezone, value -> timezone = (String) value));
        result.add(new VariableHolder(day, value -> day = (Day) value));
        return result;
    }

    /**
     * If page is not called before build, the fragment gets 0, null and null.
     */
    public abstract static class Builder<B extends Builder<B, F>, F extends BaseAgendaListFragment<?, ?>> extends BaseFragment.CoreBuilder<B, F> {

        private long componentId;
        private String timezone;
        private Day day;

        @SuppressWarnings("unchecked")
        public B page(long componentId, String timezone, Day day) {
            this.componentId = componentId;
            this.timezone = timezone;
            this.day = day;
            return (B) this;
        }

        @Override
        public F build() {
            // super.build creates the fragment, and the page values are copied onto it afterwards.
            F result = super.build();
            result.setPage(componentId, timezone, day);
            return result;
        }
    }
}
