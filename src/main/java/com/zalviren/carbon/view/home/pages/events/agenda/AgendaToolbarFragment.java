/*
 * Hosts one agenda component: a horizontal strip of calendar days, a ViewPager2 of day pages and a
 * filter dialog. Dagger injects the presenter, and onViewCreated wires the views and starts the
 * load. The presenter then calls setToolbarData and initCalendar, whose work runs on the main
 * thread, and subscribes to setupViewPager. That last step builds one page per calendar item, so
 * initCalendar's list must already be in the adapter when it runs. The strip and the pager stay in
 * step because the page callback and the day click handler both index the same calendar list. The
 * track list, the my-agenda flag and the header flag form the filter state that applyFilter gives
 * each page's adapter and that the dialog changes.
 */
package com.zalviren.carbon.view.home.pages.events.agenda;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.zalviren.carbon.R;
import com.zalviren.carbon.dagger.controller.home.events.agenda.AgendaModule;
import com.zalviren.carbon.model.entity.CalendarItem;
import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.model.entity.ConflictedSession;
import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.model.entity.Track;
import com.zalviren.carbon.provider.helper.ComponentHelper;
import com.zalviren.carbon.provider.helper.EventHelper;
import com.zalviren.carbon.provider.helper.FilterHelper;
import com.zalviren.carbon.provider.widget.SessionConflictItemDecoration;
import com.zalviren.carbon.view.home.pages.events.agenda.adapter.AgendaAdapter;
import com.zalviren.carbon.view.home.pages.events.agenda.base.BaseAgendaListFragment;
import com.zalviren.carbon.view.home.pages.events.agenda.calendar.CalendarAdapter;
import com.zalviren.carbon.view.home.pages.events.agenda.list.AgendaListFragment;
import com.zalviren.carbon.view.home.pages.events.agenda.my.MyAgendaListFragment;
import com.zalviren.carbon.view.home.pages.events.agendadetail.AgendaDetailToolbarFragment;
import com.zalviren.carbon.view.home.pages.events.landing.EventLandingFragment;
import com.zalviren.carbon.view.home.pages.events.session.adapter.SessionAdapter;
import com.drarerex.frame.model.VariableHolder;
import com.drarerex.frame.model.Day;
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter;
import com.drarerex.frame.provider.utils.WindowHelper;
import com.drarerex.frame.view.fragment.BaseFragment;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragment;
import com.drarerex.frame.view.helper.MultiStateFrameLayout;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * An agenda component: the title and the filter, a strip of days and a pager of day pages. Days
 * without sessions are greyed and cannot be picked. The filter picks tracks, time headers and my
 * agenda (the favourites), and the choice stays with the component.
 */
public class AgendaToolbarFragment extends BaseToolbarFragment<AgendaToolbarView, AgendaToolbarPresenter> implements AgendaToolbarView {

    /**
     * Set in initDagger; initPresenter only returns it, so it stays null unless injection has
     * already run.
     */
    @Inject
    protected AgendaToolbarPresenter presenter;

    /**
     * Set through the builder and restored by willSaveVariables when the screen is recreated.
     */
    private long componentId;
    /**
     * The timezone of the component's event, found in onViewCreated and passed to the presenter
     * and to every day page.
     */
    private String timezone;
    /**
     * Refilled in place rather than replaced, so the same list object is the one handed to page
     * adapters in applyFilter.
     */
    private final ArrayList<Track> trackList = new ArrayList<>();
    /**
     * Chooses which fragment type DayPagerAdapter creates and which set of item ids it reports.
     */
    private boolean isMyAgenda;
    /**
     * Kept only in memory; it starts true on each new instance.
     */
    private boolean isHeaderActive = true;
    private CalendarAdapter calendarAdapter;
    private ViewPager2 viewPager;
    private DayPagerAdapter dayPagerAdapter;

    @Override
    protected int initLayoutId() {
        return R.layout.fragment_agenda_toolbar;
    }

    @Override
    protected int initNavigationIconRes() {
        return R.drawable.ic_arrow_back;
    }

    @Override
    public void onNavigationClick() {
        super.onNavigationClick();
        activityBackPress();
    }

    @Override
    protected void initDagger() {
        super.initDagger();
        EventLandingFragment.getEventLandingSubComponent().createAgendaSubComponent(new AgendaModule()).inject(this);
    }

    @Override
    protected AgendaToolbarPresenter initPresenter() {
        return presenter;
    }

    @Override
    protected AgendaToolbarView initBaseView() {
        return this;
    }

    @Override
    protected MultiStateFrameLayout initMultiStateLayout() {
        return requireView().findViewById(R.id.multiStateFrameLayout);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The strip, the pager and the filter button are wired before super.onViewCreated, and the
        // load starts only after it.
        RecyclerView recyclerCalendar = view.findViewById(R.id.recycler_calendar);
        recyclerCalendar.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        int padding = getResources().getDimensionPixelSize(R.dimen.agenda_calendar_padding);
        // Each day cell is one seventh of the screen less padding on both sides. Example: a 1080
        // px screen and 8 px padding give 1080 / 7 = 154, and 154 - 16 = 138 px.
        calendarAdapter = new CalendarAdapter(WindowHelper.getScreenWidth() / 7 - padding * 2, padding, new BaseRecyclerAdapter.ItemClickListener<CalendarItem>() {
            @Override
            public void onItemClicked(CalendarItem item) {
                // Greyed days are ignored. A day's index in the calendar list is also its page
                // index, because setupViewPager makes one page per calendar item in the same
                // order.
                if (item.isSelectionActive())
                    viewPager.setCurrentItem(calendarAdapter.getItemList().indexOf(item));
            }
        });
        recyclerCalendar.setAdapter(calendarAdapter);
        viewPager = view.findViewById(R.id.view_pager_agenda);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Swiping pages moves the highlighted day to match.
                selectCalendarDay(position);
            }
        });
        view.findViewById(R.id.button_agenda_filter).setOnClickListener(v -> showFilter());
        super.onViewCreated(view, savedInstanceState);
        timezone = EventHelper.getEventTimezone(componentEventId());
        // The presenter answers through setToolbarData, initCalendar and setupViewPager.
        presenter.executeComponent(componentId, timezone);
    }

    private long componentEventId() {
        Component component = ComponentHelper.getComponent(componentId);
        // Gives 0 when the component is not known to ComponentHelper.
        return component != null ? component.getEventId() : 0;
    }

    @Override
    public void setToolbarData(String title, ArrayList<Track> trackList) {
        // The presenter's chain calls in on its worker thread.
        runOnMainThread(() -> {
            setToolbarTitle(title);
            this.trackList.clear();
            this.trackList.addAll(trackList);
            // The tracks are replaced first so that the FilterHelper calls below work on the new
            // list; the my-agenda flag is then read from the choice stored for this component.
            FilterHelper.getFilterHolder(this.trackList, componentId, Track.class, 1);
            FilterHelper.updateTrackListDependsFilter(this.trackList, componentId);
            isMyAgenda = FilterHelper.checkIfFavoriteSelected(componentId);
        });
    }

    @Override
    public void initCalendar(ArrayList<CalendarItem> calendarList, int selectedPosition) {
        runOnMainThread(() -> {
            calendarAdapter.swapItems(calendarList);
            // Only the highlight is set here; the pager is moved to the same day later, by
            // setupViewPager.
            selectCalendarDay(selectedPosition);
        });
    }

    /**
     * Exactly one day is selected when the position is in range; an out-of-range position such as
     * -1 clears them all. The whole strip is redrawn.
     */
    private void selectCalendarDay(int position) {
        List<CalendarItem> calendarList = calendarAdapter.getItemList();
        for (int i = 0; i < calendarList.size(); i++)
            calendarList.get(i).setSelected(i == position);
        calendarAdapter.notifyDataSetChanged();
    }

    @Override
    public Completable setupViewPager(long eventId, boolean isSessionReminderEnabled, Day currentDay) {
        // Nothing runs until the Completable is subscribed, and subscribeOn puts the work on the
        // main thread, where the pager may be touched.
        return Completable.fromAction(() -> {
            ArrayList<Day> days = new ArrayList<>();
            int current = 0;
            for (CalendarItem item : calendarAdapter.getItemList()) {
                // Example: days Mon, Tue and Wed with currentDay Tue give current = 1; if no day
                // matches, the pager opens on page 0. Greyed days get pages too, so indices line
                // up with the strip.
                if (item.getDay() == currentDay)
                    current = days.size();
                days.add(item.getDay());
            }
            dayPagerAdapter = new DayPagerAdapter(this, days);
            viewPager.setAdapter(dayPagerAdapter);
            // The jump happens without animation, and the layout then leaves its loading state for
            // the content.
            viewPager.setCurrentItem(current, false);
            onContentState();
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Sets the agenda's filter on a day page's adapter.
     */
    public void applyFilter(AgendaAdapter adapter) {
        adapter.setTrackAvailable(FilterHelper.isFilterAvailable(trackList));
        adapter.setTrackList(trackList);
        adapter.setSelectAllActive(FilterHelper.isSelectAllActiveBetweenTrackList(trackList));
        // With no "no track" entry the value stays true; if several exist, the last one decides.
        boolean isNoTrackActive = true;
        for (Track track : trackList)
            if (track.isNoTrack())
                isNoTrackActive = !track.isNotSelected();
        adapter.setNoTrackActive(isNoTrackActive);
        adapter.setFavoriteEnabled(isMyAgenda);
        adapter.setHeaderSelectionActive(isHeaderActive);
    }

    private void showFilter() {
        // The dialog puts two fixed rows before the tracks: row 0 is my agenda and row 1 is
        // headers. Example: three tracks give five rows, and track i sits at row i + 2.
        int fixed = 2;
        // OK applies the choice over the tracks shown, even if the list was loaded anew since.
        ArrayList<Track> shown = new ArrayList<>(trackList);
        String[] names = new String[trackList.size() + fixed];
        boolean[] checked = new boolean[names.length];
        names[0] = getString(R.string.agenda_filter_my_agenda);
        checked[0] = isMyAgenda;
        names[1] = getString(R.string.agenda_filter_headers);
        checked[1] = isHeaderActive;
        for (int i = 0; i < trackList.size(); i++) {
            names[i + fixed] = trackList.get(i).getName();
            checked[i + fixed] = !trackList.get(i).isNotSelected();
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.agenda_filter)
                .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    ArrayList<Track> selected = new ArrayList<>();
                    // Row i + 2 maps back to shown.get(i), the snapshot taken when the dialog
                    // opened.
                    for (int i = 0; i < shown.size(); i++)
                        if (checked[i + fixed])
                            selected.add(shown.get(i));
                    FilterHelper.updateFilterListDependsTrackList(selected, shown);
                    FilterHelper.updateTrackListDependsFilter(trackList, componentId);
                    FilterHelper.setFavoriteSelected(componentId, checked[0]);
                    isHeaderActive = checked[1];
                    // When my agenda is switched, the pager must create pages of the other
                    // fragment type, and the change of item ids makes it drop the old pages.
                    // Otherwise the existing day pages are asked to refilter in place.
                    if (isMyAgenda != checked[0]) {
                        isMyAgenda = checked[0];
                        if (dayPagerAdapter != null)
                            dayPagerAdapter.notifyDataSetChanged();
                    } else
                        for (Fragment fragment : getChildFragmentManager().getFragments())
                            if (fragment instanceof BaseAgendaListFragment)
                                ((BaseAgendaListFragment<?, ?>) fragment).refilter();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void openSessionDetail(long sessionId) {
        // Uses the parent's base container when one is set and this fragment's own outer frame
        // otherwise. The same id is passed on so that the detail opens further pages in that
        // container too.
        int containerId = getParentBaseContainerId() != 0 ? getParentBaseContainerId() : R.id.frame_agenda_outer;
        addFragment(containerId, new AgendaDetailToolbarFragment.Builder()
                .sessionId(sessionId).parentBaseContainerId(containerId).build());
    }

    /**
     * Lists the sessions of my agenda that a session I tried to join overlaps.
     */
    public static void showSessionConflict(Context context, List<ConflictedSession> conflictedSessions, String timezone) {
        // Static, so any screen with a Context can show the dialog; each conflicted entry is
        // turned into a Session for the list.
        ArrayList<Session> sessions = new ArrayList<>();
        for (ConflictedSession conflictedSession : conflictedSessions)
            sessions.add(conflictedSession.toSession());
        SessionAdapter adapter = new SessionAdapter(null, null, timezone, true);
        adapter.swapItems(sessions);
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new SessionConflictItemDecoration(ContextCompat.getDrawable(context, R.drawable.divider_session_conflict)));
        recyclerView.setAdapter(adapter);
        new AlertDialog.Builder(context)
                .setTitle(R.string.session_conflict_title)
                .setMessage(R.string.session_conflict_message)
                .setView(recyclerView)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public int initBackStackCountLimitOnBackPress() {
        return 1;
    }

    protected void setComponentId(long componentId) {
        this.componentId = componentId;
    }

    /**
     * One page a calendar day: the whole agenda, or my agenda while the favourites are picked.
     */
    private static class DayPagerAdapter extends FragmentStateAdapter {

        /**
         * The host's my-agenda flag, component id and timezone are read when each page is created,
         * not when the adapter is built.
         */
        private final AgendaToolbarFragment host;
        private final List<Day> days;

        DayPagerAdapter(AgendaToolbarFragment host, List<Day> days) {
            super(host);
            this.host = host;
            this.days = days;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return host.isMyAgenda
                    ? new MyAgendaListFragment.Builder().page(host.componentId, host.timezone, days.get(position)).build()
                    : new AgendaListFragment.Builder().page(host.componentId, host.timezone, days.get(position)).build();
        }

        @Override
        public int getItemCount() {
            return days.size();
        }

        @Override
        public long getItemId(int position) {
            // Ids for the whole agenda are the positions 0 to n - 1, and ids for my agenda are -1
            // to -n. Example: with three days these are 0, 1, 2 against -1, -2, -3, so after a
            // switch no old id is still contained and every page is recreated.
            return host.isMyAgenda ? -position - 1 : position;
        }

        @Override
        public boolean containsItem(long itemId) {
            // Must accept exactly the ids that getItemId gives in the current mode. Example: three
            // days in my-agenda mode accept -3, because -(-3) = 3 <= 3, and reject 0.
            return host.isMyAgenda ? itemId < 0 && -itemId <= days.size() : itemId >= 0 && itemId < days.size();
        }
    }

    /** What the builder set comes back when the system recreates this screen. */
    @Override
    protected List<VariableHolder> willSaveVariables() {
        // Only the component id is saved; the my-agenda flag is read again from FilterHelper in
        // setToolbarData.
        List<VariableHolder> result = super.willSaveVariables();
        result.add(new VariableHolder(componentId, value -> componentId = (long) value));
        return result;
    }

    public static class Builder extends BaseFragment.CoreBuilder<Builder, AgendaToolbarFragment> {

        /**
         * Stays 0 if componentId is never called. It is handed over with setComponentId, not
         * through the fragment arguments.
         */
        private long componentId;

        public Builder componentId(long componentId) {
            this.componentId = componentId;
            return this;
        }

        @Override
        protected Class<AgendaToolbarFragment> initClass() {
            return AgendaToolbarFragment.class;
        }

        @Override
        public AgendaToolbarFragment build() {
            AgendaToolbarFragment result = super.build();
            result.setComponentId(componentId);
            return result;
        }
    }
}
