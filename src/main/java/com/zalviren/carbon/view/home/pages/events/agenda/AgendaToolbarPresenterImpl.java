/*
 * Loads an agenda component for the toolbar screen. executeComponent looks the component up in a
 * Realm opened by attachView and runs the event interactor's sync steps in order. It then fetches
 * the component's tracks for the toolbar, builds the calendar day strip and passes the chosen day
 * to the view pager. Every one of these reads goes through the shared Realm field, so loading is
 * only valid between attachView and detachView.
 */
package com.zalviren.carbon.view.home.pages.events.agenda;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.CalendarItem;
import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.model.entity.Event;
import com.zalviren.carbon.model.entity.EventLocation;
import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.model.entity.Track;
import com.zalviren.carbon.provider.helper.ComponentHelper;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.drarerex.frame.model.Day;
import com.drarerex.frame.provider.helper.ResourceHelper;
import com.drarerex.frame.provider.utils.DateHelper;
import com.drarerex.frame.provider.utils.ListUtils;
import com.drarerex.frame.provider.utils.NumberUtils;
import com.drarerex.frame.provider.widget.WorkerDisposableCompletableObserver;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentPresenterImpl;

import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class AgendaToolbarPresenterImpl extends BaseToolbarFragmentPresenterImpl<AgendaToolbarView> implements AgendaToolbarPresenter {

    /**
     * Target strip length: shorter session or event ranges are padded with extra days until the
     * strip has at least this many.
     */
    protected static final int MIN_DAY_COUNT = 7;

    private final EventInteractor eventInteractor;

    private Realm realm;


    public AgendaToolbarPresenterImpl(EventInteractor eventInteractor) {
        super();
        this.eventInteractor = eventInteractor;
    }


    @Override
    public void attachView(AgendaToolbarView view, CompositeDisposable compositeDisposable) {
        // Each attach opens a fresh instance before the base attach runs, and detachView must
        // close it; executeComponent, the track fetch and the calendar build all read through it.
        realm = Realm.getDefaultInstance();
        super.attachView(view, compositeDisposable);
    }

    @Override
    public void detachView(boolean retainInstance) {
        // Close the realm instance
        RealmInteractorImpl.closeRealmInstance(realm);
        super.detachView(retainInstance);
    }


    /**
     * Syncs the component's sessions, then sets up the toolbar, the calendar and the view pager.
     *
     * @param compId Component id.
     * @param zoneId Time zone id.
     */
    @Override
    public void executeComponent(long compId, String zoneId) {
        // A component missing from Realm ends here with a please-try-again error state, and no
        // sync step starts.
        Component component = ComponentHelper.getComponent(realm, compId);
        // Otherwise each andThen waits for the previous step: the session exchange list, then
        // reminders, then the sessions difference with its value dropped, and only then the track
        // and session reads. An error anywhere skips the rest and reaches the observer, and the
        // subscription joins the presenter's disposables.
        if (component == null)
            view.onErrorState(ResourceHelper.getString(R.string.please_try_again));
        else
            addDisposable(
                    eventInteractor.getUserSpecificSessionExchangeList(component.getEventId(), compId)
                            .andThen(eventInteractor.handleSessionReminders(compId))
                            .andThen(eventInteractor.getSessionsDifference(component.getEventId(), compId).ignoreElement())
                            .andThen(fetchComponentTrackList(component))
                            .flatMap(trackLis -> {
                                // Toolbar data is set before the calendar is built; the Day
                                // emitted by calculateCalendar then feeds setupViewPager.
                                view.setToolbarData(component.getName(), trackLis);
                                return calculateCalendar(component, zoneId);
                            })
                            .flatMapCompletable(day -> view.setupViewPager(component.getEventId(), component.isSessionReminderEnabled(), day))
                            .subscribeWith(new WorkerDisposableCompletableObserver(view, true))
            );
    }


    /**
     * To fetch the list of tracks belonging to this component.
     *
     * @param component
     */
    private Single<ArrayList<Track>> fetchComponentTrackList(Component component) {
        // Emits the interactor's track list after passing it through
        // RealmInteractorImpl.copyArrayListProperties with this Realm.
        return eventInteractor.getComponentTracks(realm, component.getId())
                .flatMap(trackList -> Single.just(RealmInteractorImpl.copyArrayListProperties(realm, trackList)));
    }


    /**
     * Builds the calendar days for the component and picks the day to show first.
     *
     * @param component
     */
    private Single<Day> calculateCalendar(Component component, String zoneId) {
        // The first stage turns sessions into a padded day list; the second picks the selected
        // index, with fallbacks when that list is empty, and emits the Day at that index.
        return eventInteractor.getComponentSessions(realm, component.getId()).flatMap(list -> {
            ArrayList<CalendarItem> calendarList = new ArrayList<>();
            if (ListUtils.isNotEmptyCollection(list)) {
                // Only the first and last entries set the range, so the order of the session list
                // decides the span.
                Session firstItem = list.get(0);
                Session lastItem = list.get(list.size() - 1);
                if (firstItem != null && lastItem != null) {
                    DateTime firstSessionDate = DateHelper.toDateTimeFromSeconds(firstItem.getStartTime(), zoneId);
                    DateTime lastSessionDate = DateHelper.toDateTimeFromSeconds(lastItem.getStartTime(), zoneId);
                    // Calculate the number of spaces we need before and after
                    int totalDays = DateHelper.absoluteDaysBetween(firstSessionDate, lastSessionDate) + 1;
                    int overshoot = MIN_DAY_COUNT - totalDays;
                    int before = 0;
                    int after = 0;
                    if (overshoot > 0) {
                        before = overshoot / 2;
                        after = before * -1;
                    }
                    // With after moved one further back, the strip runs from before + 1 days ahead
                    // of the first session day to before + 1 days past the last. Example: a
                    // one-day range gives overshoot 6, before 3, after -4 and size 5, so i runs
                    // -4..4 for nine days with the session day at index 4; a 10-day range gives
                    // before 0, offset -1 and size 11, so twelve days.
                    after--;
                    // Prepare the calendar list
                    int offset = after;
                    int size = totalDays + before + 1;
                    calendarList.addAll(prepareCalendarList(firstSessionDate, offset, size));
                }
            }
            return Single.just(calendarList);
        }).flatMap(calendarList -> {
            int selectedPosition = 3;
            if (!ListUtils.isNotEmptyCollection(calendarList)) {
                boolean hasProperDate = false;
                Event event = component.getEvent(realm);
                EventLocation eventLocation = event != null ? event.getEventLocation() : null;
                if (eventLocation != null) {
                    Long startTimeSeconds = eventLocation.getStartTime();
                    Long endTimeSeconds = eventLocation.getEndTime();
                    // Missing or non-positive event times become one instant four days from now,
                    // which gives a one-day range.
                    if (!NumberUtils.isPositive(startTimeSeconds) || !NumberUtils.isPositive(endTimeSeconds)) {
                        // Four days from now, in seconds
                        startTimeSeconds = DateHelper.currentTimeSeconds() + 60L * 60 * 24 * 4;
                        endTimeSeconds = startTimeSeconds;
                    }
                    DateTime firstSessionDate = DateHelper.toDateTimeFromSeconds(startTimeSeconds, zoneId);
                    DateTime lastSessionDate = DateHelper.toDateTimeFromSeconds(endTimeSeconds, zoneId);
                    int totalDays = DateHelper.absoluteDaysBetween(firstSessionDate, lastSessionDate) + 1;
                    int overshoot = MIN_DAY_COUNT - totalDays;
                    int daysBeforeDateTime = 0;
                    // Ranges over seven days start on the first event day, selected at index 0.
                    // Shorter ones are extended backwards by overshoot days to exactly seven, with
                    // the first event day selected. Example: the four-days-ahead fallback gives
                    // overshoot 6, a strip starting two days ago, and selection 6.
                    if (overshoot < 0) {
                        selectedPosition = 0;
                    } else {
                        daysBeforeDateTime = overshoot;
                        totalDays += overshoot;
                        selectedPosition = overshoot;
                    }
                    firstSessionDate = firstSessionDate.minusDays(daysBeforeDateTime);
                    calendarList.addAll(prepareCalendarList(firstSessionDate, 0, totalDays));
                    hasProperDate = true;
                }
                // Without an event location the strip runs from today minus three to today plus
                // three, with today at index 3.
                if (!hasProperDate) {
                    calendarList.addAll(prepareCalendarList(DateHelper.currentDay(zoneId).getDateTime().minusDays(3), 0, MIN_DAY_COUNT));
                    selectedPosition = 3;
                }
            } else {
                // A day is selectable only if this component has a session starting in it.
                // Selection goes to the selectable day with the lowest daysBetween(currentDay,
                // day), the earlier index winning ties, and -1 means none has been chosen yet.
                selectedPosition = -1;
                int leastDifference = 0;
                Day currentDay = DateHelper.currentDay(zoneId);
                int total = calendarList.size();
                for (int i = 0; i < total; i++) {
                    CalendarItem calendarItem = calendarList.get(i);
                    Day calendarDay = calendarItem.getDay();
                    // Fetch all the sessions belonging to this calendar date
                    long start = calendarDay.getStartOfDay().getMillis() / 1000L;
                    long end = calendarDay.getEndOfDay().getMillis() / 1000L;
                    RealmResults<Session> sessionList = realm.where(Session.class)
                            .equalTo("componentId", component.getId())
                            .between("startTime", start, end)
                            .findAll();
                    if (!ListUtils.isNotEmptyCollection(sessionList))
                        calendarItem.setSelectionActive(false);
                    else {
                        calendarItem.setSelectionActive(true);
                        // Find the difference in days
                        int difference = DateHelper.daysBetween(currentDay, calendarDay);
                        // Find the closest one
                        if (selectedPosition == -1 || difference < leastDifference) {
                            leastDifference = difference;
                            selectedPosition = i;
                        }
                    }
                }
            }
            // Initialize the calendar
            view.initCalendar(calendarList, selectedPosition);
            // Go to the selected date page
            return Single.just(calendarList.get(selectedPosition).getDay());
        });
    }


    /**
     * Prepares the list needed for calendar.
     *
     * @param firstSessionDate
     */
    private List<CalendarItem> prepareCalendarList(DateTime firstSessionDate, int offset, int size) {
        // Creates size - offset items, for firstSessionDate plus offset through plus size - 1
        // days, each cut to the start of its day in that DateTime's zone; a negative offset adds
        // days before the start, and offset >= size yields an empty list.
        List<CalendarItem> calendarList = new ArrayList<>();
        for (int i = offset; i < size; i++) {
            // Calculate the day
            DateTime dateTime = firstSessionDate.plusDays(i);
            Day day = new Day(dateTime.withTimeAtStartOfDay());
            // Add the calendar item for this day
            calendarList.add(new CalendarItem(day));
        }
        return calendarList;
    }


}
