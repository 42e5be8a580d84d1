/*
 * Drives the agenda screens end to end under Robolectric against a stub backend: each test starts
 * from a setup that signs a user in, loads and joins event 100, opens its landing page and taps
 * Agenda. Tests act by finding views through their shown text and clicking them, wait on
 * AppScreens' text dump of the screen, and check results in the stub store, stored sessions,
 * alarms, notifications, toasts and started intents. One test changes the default zone, which the
 * teardown restores; another adds store records and removes them afterwards.
 */
package com.zalviren.carbon.view.home.pages.events.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;
import android.app.NotificationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.zalviren.carbon.AppScreens;
import com.zalviren.carbon.R;
import com.zalviren.carbon.view.amazon.AmazonPlayerActivity;
import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.model.event.OpenEventLandingInHomeActivityEvent;
import com.zalviren.carbon.provider.helper.MeetingHelper;
import com.zalviren.carbon.provider.helper.SessionHelper;
import com.zalviren.carbon.provider.network.interactor.meeting.MeetingInteractor;
import com.zalviren.carbon.view.home.pages.connections.ConnectionsScreensTest;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.zalviren.carbon.provider.service.reminder.ReminderReceiver;
import com.zalviren.carbon.stub.backend.BackendServer;
import com.zalviren.carbon.stub.backend.BackendStore;
import com.zalviren.carbon.view.home.HomeActivity;
import com.zalviren.carbon.view.home.HomeScreensTest;
import com.zalviren.carbon.view.home.pages.events.landing.EventLandingFragment;
import com.drarerex.frame.provider.event.EventBusManager;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * The agenda of the sample's "Harbour Tech Summit" as a signed-in user meets it: 1 January 2030
 * (UTC) holds the opening keynote (Keynotes track) at 07:00, "Design for harbours" at 07:30 and the
 * streamed closing panel at 10:20; 2 January holds the harbour walk.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class AgendaScreensTest {

    /**
     * Read once when the class loads, before any test changes the defaults, so the teardown can
     * restore the zone the device started with.
     */
    private static final TimeZone DEVICE_ZONE = TimeZone.getDefault();

    private HomeActivity home;
    /**
     * The stub backend's store, which tests read, add to and remove from; holding its monitor
     * keeps the backend from answering, as one test relies on.
     */
    private BackendStore store;

    @Before
    public void openTheAgenda() throws Exception {
        AppScreens.startBackend();
        store = BackendServer.startDefault().store();
        // Iterates over a copy of the list, so removing entries does not change the list being
        // walked; tests then start with no session exchanges in the store.
        for (JsonObject exchange : new ArrayList<>(store.list("session_exchanges")))
            store.remove("session_exchanges", exchange);
        home = HomeScreensTest.signInAndStart("uid-ada");
        AppScreens.waitUntil("the events home", () -> home.findViewById(R.id.btnAccessCode) != null);

        EventInteractor events = HomeActivity.getHomeControllerComponent().eventInteractor();
        // A one-element array lets the subscriber below set a flag that the wait's lambda reads,
        // since captured locals must stay effectively final.
        boolean[] entered = new boolean[1];
        // Fetches event 100's detail, joins it with an empty string as the code, then loads the
        // whole event; an error is only printed, so the flag stays false and the wait below does
        // not succeed.
        events.getEventDetail(100).flatMap(event -> events.joinEvent(event, "")).flatMap(user -> events.loadEventCompletely(100))
                .subscribe(event -> entered[0] = true, Throwable::printStackTrace);
        AppScreens.waitUntil("the event loaded", () -> entered[0]);
        // Entering goes through the event bus, and the wait checks Home's inside-event id rather
        // than the screen, since the landing may not be placed yet.
        EventBusManager.getInstance().post(new OpenEventLandingInHomeActivityEvent(100));
        AppScreens.waitUntil("the event entered", () -> home.getInsideEventId() == 100L);
        // Until Home opens the landing itself, it is placed where Home puts its pages.
        if (landing() == null)
            home.replaceFragment(R.id.frameHomeContainer, new EventLandingFragment.Builder().eventId(100)
                    .parentBaseContainerId(R.id.frameHomeContainer).build());
        AppScreens.waitUntil("the landing", () -> shows("Agenda"));
        click("Agenda");
        // The opening keynote, the first day's earliest session, marks the agenda as loaded.
        AppScreens.waitUntil("the agenda", () -> shows("Opening keynote"));
    }

    @After
    public void restoreTheDeviceZone() {
        // Both the Java and the Joda defaults are reset, as a test changes both and each keeps its
        // own.
        TimeZone.setDefault(DEVICE_ZONE);
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(DEVICE_ZONE));
    }

    /**
     * Returns the first EventLandingFragment among the fragments the manager holds now, or null,
     * which the setup uses to decide whether to place the landing itself.
     */
    private Fragment landing() {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments())
            if (fragment instanceof EventLandingFragment) return fragment;
        return null;
    }

    /**
     * A substring match on the dump, so a name also matches inside a longer text, and view-id
     * prefixes such as "#textHeader: " can be matched too.
     */
    private boolean shows(String text) {
        return AppScreens.describe(home).contains(text);
    }

    /** Clicks the shown view with the text, or the nearest clickable view around it. */
    private void click(String text) {
        // The activity's window is searched first; only when nothing there shows the text is the
        // latest dialog searched, so a text on both the screen and a dialog hits the screen.
        View view = find(home.getWindow().getDecorView(), text);
        if (view == null && ShadowDialog.getLatestDialog() != null)
            view = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        // Fails with the text as the message; otherwise climbs to the first clickable ancestor,
        // since a row's label is often not clickable itself.
        assertNotNull(text, view);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    private static View find(View view, String text) {
        // Hidden subtrees are skipped, so only shown views match, and the text must equal the
        // whole shown text.
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Clicks the join toggle of the session's row. */
    private void toggleJoin(String name) {
        // Starts from the view showing the session's name and climbs until an ancestor contains a
        // join view; that ancestor is taken as the row, so this session's join toggle is the one
        // clicked.
        View row = find(home.getWindow().getDecorView(), name);
        while (row.findViewById(R.id.text_session_join) == null) row = (View) row.getParent();
        row.findViewById(R.id.text_session_join).performClick();
    }

    /** Picks the filter entries (tracks, "Time headers", "My agenda") to switch and applies them. */
    private void filter(String... entries) throws Exception {
        apply(openFilter(), entries);
    }

    private AlertDialog openFilter() throws Exception {
        // Waits until the latest dialog is showing and returns it as the filter dialog.
        home.findViewById(R.id.button_agenda_filter).performClick();
        AppScreens.waitUntil("the filter", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void apply(AlertDialog dialog, String... entries) throws Exception {
        // Each entry is compared with the string of every item in the dialog's list, and clicking
        // its row switches it; entries are switches, so "Time headers" hides headers that show by
        // default and "Keynotes" drops a track that is picked. The positive button then applies
        // the choice.
        ListView list = dialog.getListView();
        for (String entry : entries)
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (entry.equals(list.getAdapter().getItem(i).toString())) list.performItemClick(list.getChildAt(i), i, i);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppScreens.waitUntil("the filtered agenda", () -> true);
    }

    private void openDetail(String name) throws Exception {
        click(name);
        // The detail counts as open once the save-note button exists and its label shows.
        AppScreens.waitUntil("the session detail", () -> home.findViewById(R.id.button_save_note) != null && shows("Save note"));
    }

    private Session stored(long sessionId) {
        return SessionHelper.getSession(sessionId);
    }

    @Test
    public void anAgendaOpensOnTheFirstDayWithSessionsUnderTheirTimes() {
        // Harbour walk belongs to 2 January, so it stays off the first day's page, while the first
        // day's sessions show under time headers such as 7:30 AM.
        assertTrue(shows("Design for harbours"));
        assertTrue(shows("Closing panel"));
        assertFalse(shows("Harbour walk"));
        assertTrue(shows("#textHeader: 7:30 AM"));
    }

    @Test
    public void pickingTheNextDayShowsItsSessionsAndDaysWithoutSessionsStayUnpicked() throws Exception {
        // Tapping 31, a day without sessions, leaves the first day picked, so the keynote still
        // shows; tapping 2 moves to the second day.
        click("31");
        AppScreens.waitUntil("the day kept", () -> true);
        assertTrue(shows("Opening keynote"));
        click("2");
        AppScreens.waitUntil("the second day", () -> shows("Harbour walk"));
        assertFalse(shows("Opening keynote"));
    }

    @Test
    public void theFilterKeepsPickedTracksAndHidesTheTimeHeaders() throws Exception {
        // Switching Keynotes off hides the Opening keynote while Design for harbours stays, and
        // switching Time headers off removes every header from the dump.
        filter("Keynotes", "Time headers");
        AppScreens.waitUntil("the keynote hidden", () -> !shows("Opening keynote"));
        assertTrue(shows("Design for harbours"));
        assertFalse(shows("#textHeader"));
    }

    @Test
    public void theFilterOpenedBeforeTheTracksLoadedAppliesWhatItShowed() throws Exception {
        // Goes back to the landing first, so the agenda is built again below.
        home.onBackPressed();
        AppScreens.waitUntil("the landing", () -> !shows("Opening keynote"));
        AlertDialog dialog;
        synchronized (store) { // the backend answers nothing, so the agenda's tracks wait
            // While the monitor is held, the agenda opens and its filter dialog is opened before
            // the tracks have been answered.
            click("Agenda");
            AppScreens.waitUntil("the agenda's toolbar", () -> home.findViewById(R.id.button_agenda_filter) != null);
            dialog = openFilter();
        }
        // Leaving the block lets the backend answer; the dialog opened earlier is then applied
        // with only Time headers switched, so no track is dropped and the keynote stays.
        AppScreens.waitUntil("the tracks loaded", () -> shows("Opening keynote"));
        apply(dialog, "Time headers");
        AppScreens.waitUntil("the time headers hidden", () -> !shows("#textHeader"));
        assertTrue(shows("Opening keynote"));
    }

    @Test
    public void timesShowInTheEventsZoneWithMyOwnTimeBesideThem() throws Exception {
        // The device moves to New York for this test only; popping the back stack and opening
        // Agenda again builds the list under the new zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        DateTimeZone.setDefault(DateTimeZone.forID("America/New_York"));
        home.getSupportFragmentManager().popBackStackImmediate();
        click("Agenda");
        AppScreens.waitUntil("the agenda again", () -> shows("Opening keynote"));
        // Worked case: the keynote is listed at 7:00 AM in the event's UTC zone, and beside it the
        // device's time, 2:00 AM, as New York is five hours behind UTC in January.
        assertTrue(shows("7:00 AM"));
        assertTrue(shows("2:00 AM"));
        assertTrue(shows(": Your time: \n"));
    }

    @Test
    public void aSessionIsRatedFromItsDetailAndShowsMyRating() throws Exception {
        openDetail("Design for harbours");
        click("Rate");
        // The Rate tap starts an activity, which AppScreens launches from the next started intent.
        Activity rating = AppScreens.launch(AppScreens.nextStarted(home));
        AppScreens.waitUntil("the rating form", () -> rating.findViewById(R.id.rating_bar) != null);
        ((RatingBar) rating.findViewById(R.id.rating_bar)).setRating(4);
        rating.findViewById(R.id.text_submit).performClick();
        // The form finishes after submitting, and the detail then shows the new rating.
        AppScreens.waitUntil("my rating", () -> rating.isFinishing() && shows("Your rating: 4 of 5"));
    }

    @Test
    public void myAgendaHoldsTheJoinedSessions() throws Exception {
        // Joining switches the toggle text to Remove from my agenda; with My agenda on, only
        // joined sessions stay, and leaving takes the panel off again.
        toggleJoin("Closing panel");
        AppScreens.waitUntil("joined", () -> shows("Remove from my agenda"));
        filter("My agenda");
        AppScreens.waitUntil("my agenda", () -> shows("Closing panel") && !shows("Design for harbours"));
        toggleJoin("Closing panel");
        AppScreens.waitUntil("left", () -> !shows("Closing panel"));
    }

    @Test
    public void joiningAnOverlappingSessionReportsTheConflict() throws Exception {
        // Session 400 is the Opening keynote and 401 Design for harbours; the first join is
        // awaited in the stored session before the second, overlapping one is tried.
        toggleJoin("Opening keynote");
        AppScreens.waitUntil("joined", () -> SessionHelper.isJoined(stored(400)));
        toggleJoin("Design for harbours");
        AppScreens.waitUntil("the conflict", () -> shows("Time conflict"));
        // The part of the dump after "dialog:" is the conflict dialog, which must name the
        // keynote, and the refused session stays unjoined.
        assertTrue(AppScreens.describe(home).split("dialog:")[1].contains("Opening keynote"));
        assertFalse(SessionHelper.isJoined(stored(401)));
    }

    @Test
    public void aReminderIsSetFromTheDetailAndRingsBeforeTheSession() throws Exception {
        openDetail("Opening keynote");
        click("Add to my agenda");
        AppScreens.waitUntil("joined", () -> shows("Remove from my agenda") && shows("No reminder"));
        click("No reminder");
        AppScreens.waitUntil("the reminder options", () -> shows("15 minutes before"));
        click("15 minutes before");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) home.getSystemService(AlarmManager.class));
        AppScreens.waitUntil("the reminder set", () -> alarms.peekNextScheduledAlarm() != null);
        // The alarm fires 15 minutes, 900 seconds, before the keynote's start second, and the
        // alarm manager counts milliseconds, hence the factor 1000.
        assertEquals((1_893_481_200L - 15 * 60) * 1000, alarms.peekNextScheduledAlarm().triggerAtTime);

        // The receiver is called directly with the intent saved in the alarm's pending intent, and
        // the notification is looked up under the session's id, 400.
        new ReminderReceiver().onReceive(home, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent());
        Notification notification = shadowOf((NotificationManager) home.getSystemService(NotificationManager.class)).getNotification(400);
        assertEquals("Opening keynote", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aNoteIsKeptWithTheSession() throws Exception {
        openDetail("Design for harbours");
        ((EditText) home.findViewById(R.id.edit_session_note)).setText("Ask about tides");
        click("Save note");
        AppScreens.waitUntil("the note saved", () -> "Note saved".equals(ShadowToast.getTextOfLatestToast()));
        // The note is read back from the stored session's exchange, not from the screen.
        assertEquals("Ask about tides", stored(401).getSessionExchange().getNote());
    }

    @Test
    public void theDetailListsWhoAttends() throws Exception {
        openDetail("Closing panel");
        // The attendee list is opened only after joining the panel, and the wait looks for a known
        // attendee's name.
        click("Add to my agenda");
        AppScreens.waitUntil("joined", () -> shows("Remove from my agenda"));
        click("Who attends");
        AppScreens.waitUntil("the attendees", () -> shows("Ada Byron"));
    }

    @Test
    public void aWatchOnDesktopLinkIsSent() throws Exception {
        openDetail("Closing panel");
        click("Watch on desktop");
        AppScreens.waitUntil("the link sent", () -> "We sent you a link to watch on your desktop".equals(ShadowToast.getTextOfLatestToast()));
        List<JsonObject> links = store.list("watch_on_desktop_links");
        // The newest record in watch_on_desktop_links is checked for the panel's stream address.
        assertTrue(links.get(links.size() - 1).toString().contains("https://stream.example.com/closing-panel"));
    }

    @Test
    public void theSessionDetailShowsItsDayAndTimes() throws Exception {
        openDetail("Design for harbours");
        // The detail shows the day and the session's start and end times, 7:30 AM to 8:30 AM.
        assertTrue(shows("Tue, Jan 1"));
        assertTrue(shows("7:30 AM - 8:30 AM"));
    }

    /**
     * Parses the JSON into an object and hands it, with the trailing name and value pairs, to the
     * store; the calls here pass fields such as event_id, component_id, source_id and target_id
     * this way.
     */
    private JsonObject addToStore(String type, String json, Object... privateFields) {
        return store.add(type, com.google.gson.JsonParser.parseString(json).getAsJsonObject(), privateFields);
    }

    /** A session that enables chat opens its group chat from its detail. */
    @Test
    public void aSessionsChatOpensFromItsDetail() throws Exception {
        openDetail("Design for harbours");
        // The chat button is waited for until shown, and the chat activity receives the session's
        // id, 401, as session_id.
        AppScreens.waitUntil("the chat button", () -> home.findViewById(R.id.button_session_chat).isShown());
        home.findViewById(R.id.button_session_chat).performClick();
        android.app.Activity chat = AppScreens.launch(AppScreens.nextStarted(home));
        AppScreens.waitUntil("the session's chat", () -> chat.findViewById(R.id.recyclerGroupChat) != null);
        assertEquals(401L, chat.getIntent().getLongExtra("session_id", -1));
    }

    /** My agenda follows a meeting: Ben's offer shows there once accepted, and goes when cancelled. */
    @Test
    public void myAgendaShowsAnAcceptedMeetingUntilItIsCancelled() throws Exception {
        // A pending meeting from user 2 to user 1 at a fixed UTC second, lasting 30, with source
        // and target passed again as store fields.
        long tea = BackendStore.id(addToStore("meetings", "{\"name\": \"Harbour tea\", \"start_time\": 1893488400, \"duration\": 30,"
                + " \"timezone\": \"Etc/UTC\", \"status\": \"pending\", \"source_id\": 2, \"target_id\": 1}", "source_id", 2L, "target_id", 1L));
        filter("My agenda");
        MeetingInteractor meetings = HomeActivity.getHomeControllerComponent().meetingInteractor();
        // The answer completes without a value, so toSingleDefault gives await a value to wait
        // for; once accepted, the meeting shows in My agenda as a meeting row, and cancelling
        // removes it.
        ConnectionsScreensTest.await(MeetingHelper.answerMeeting(meetings, tea, MeetingHelper.ANSWER_ACCEPT).toSingleDefault(true));
        AppScreens.waitUntil("the meeting in my agenda, as a meeting", () -> shows("#text_meeting_name: Harbour tea"));
        ConnectionsScreensTest.await(MeetingHelper.answerMeeting(meetings, tea, MeetingHelper.ANSWER_CANCEL).toSingleDefault(true));
        AppScreens.waitUntil("the meeting gone", () -> !shows("Harbour tea"));
    }

    @Test
    public void aRunningSessionsStreamAndAnEndedSessionsRecordingOpen() throws Exception {
        // Store times are in seconds, so the current time is taken in seconds.
        long now = System.currentTimeMillis() / 1000;
        JsonObject component = addToStore("components", "{\"name\": \"Live agenda\", \"type_id\": 2, \"event_id\": 100, \"order_value\": 20}", "event_id", 100);
        long componentId = BackendStore.id(component);
        // One template serves both sessions: name, start, end and the last part of the stream
        // address fill it in that order.
        String session = "{\"name\": \"%s\", \"start_time\": %d, \"end_time\": %d, \"component_id\": " + componentId
                + ", \"is_stream_enabled\": true, \"stream_url\": \"https://stream.example.com/%s\", \"updated_at\": " + now + "}";
        // Live now began 30 seconds ago and runs an hour; Just ended ran from 120 to 60 seconds
        // ago, so it is over when the agenda loads.
        JsonObject live = addToStore("sessions", String.format(session, "Live now", now - 30, now + 3600, "live"), "event_id", 100, "component_id", componentId);
        JsonObject ended = addToStore("sessions", String.format(session, "Just ended", now - 120, now - 60, "replay"), "event_id", 100, "component_id", componentId);
        // The finally block removes both sessions and the component even when an assertion fails.
        try {
            // Pulled to refresh, the landing loads the event again with its new agenda.
            home.getSupportFragmentManager().popBackStackImmediate();
            ((EventLandingFragment) landing()).getPresenter().refreshEventCompletely(100);
            AppScreens.waitUntil("the new agenda", () -> shows("Live agenda"));
            click("Live agenda");
            AppScreens.waitUntil("the live agenda", () -> shows("Live now") && shows("Just ended"));

            // A session's stream plays in the app's player; an ended one as its recording.
            click("Join live stream");
            // The live session opens in the player with its own id and isRecording false, the
            // ended one with isRecording true; each getter's default is the opposite value, so a
            // missing extra fails the check.
            Intent player = AppScreens.nextStarted(home);
            assertEquals(AmazonPlayerActivity.class.getName(), player.getComponent().getClassName());
            assertEquals(BackendStore.id(live), player.getLongExtra("streamItemId", -1));
            assertEquals(false, player.getBooleanExtra("isRecording", true));
            click("View recording");
            Intent recording = AppScreens.nextStarted(home);
            assertEquals(BackendStore.id(ended), recording.getLongExtra("streamItemId", -1));
            assertEquals(true, recording.getBooleanExtra("isRecording", false));
        } finally {
            store.remove("sessions", live);
            store.remove("sessions", ended);
            store.remove("components", component);
        }
    }
}
