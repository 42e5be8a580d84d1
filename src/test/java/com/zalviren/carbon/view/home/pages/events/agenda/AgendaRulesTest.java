/*
 * Checks agenda rules below the screens with Robolectric: which sessions and headers an agenda day
 * page keeps in an event's zone, how a time moved to another zone is labelled with its day offset,
 * which join errors carry conflicting sessions, and how a stored reminder time maps back to an
 * option. The day-page check builds sessions with session(), turns them into a header list through
 * SessionHelper and reads them back from an AgendaAdapter; the other tests call helpers directly.
 */
package com.zalviren.carbon.view.home.pages.events.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.drarerex.frame.TestFrameApp;
import com.drarerex.frame.model.Day;
import com.drarerex.frame.provider.utils.DateHelper;
import com.drarerex.frame.provider.utils.exception.OnPurposeException;
import com.zalviren.carbon.model.entity.ConflictedSessionHolder;
import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.provider.enums.ReminderOption;
import com.zalviren.carbon.provider.helper.SessionHelper;
import com.zalviren.carbon.view.home.pages.events.agenda.adapter.AgendaAdapter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestFrameApp.class)
public class AgendaRulesTest {

    private static final long JAN_1_2330_UTC = 1_893_540_600L;

    /**
     * Every session built here lasts 1800 seconds, so session 1 ends half an hour after it starts
     * and session 2, an hour after session 1's start, never touches it.
     */
    private static Session session(long id, long start) {
        Session session = new Session();
        session.setId(id);
        session.setName("Session " + id);
        session.setStartTime(start);
        session.setEndTime(start + 1800);
        return session;
    }

    /** The names of the sessions a day page of an agenda in the zone shows for 1 January 2030. */
    private static List<String> firstDayIn(String zone) {
        ArrayList<Session> sessions = SessionHelper.getSessionListAsStarterHeader(new ArrayList<>(
                List.of(session(1, JAN_1_2330_UTC), session(2, JAN_1_2330_UTC + 3600)))).blockingGet();
        AgendaAdapter adapter = new AgendaAdapter(null, null, zone, true, null, null);
        // The active day is the start of the day, in the given zone, of the moment 12 hours before
        // session 1, so which day the page shows depends on the zone and not on the device.
        adapter.setActiveDay(new Day(DateHelper.toDateTimeFromSeconds(JAN_1_2330_UTC - 12 * 3600, zone).withTimeAtStartOfDay()));
        adapter.swapItems(sessions);
        List<String> shown = new ArrayList<>();
        // Items whose list item type is 1 are reported as "header" and the others by name, so the
        // assertions compare the page's order of headers and sessions.
        for (Session session : adapter.getItemList()) shown.add(session.getListItemType() == 1 ? "header" : session.getName());
        adapter.unbindAdapter();
        return shown;
    }

    @Test
    public void sessionsFallOnTheDayOfTheEventsZoneAndOnlyTheirHeadersStay() {
        Realm.init(RuntimeEnvironment.getApplication());
        assertEquals(List.of("header", "Session 1"), firstDayIn("Etc/UTC"));
        assertEquals(List.of("header", "Session 1", "header", "Session 2"), firstDayIn("America/New_York"));
    }

    @Test
    public void myTimeOnAnEarlierLocalDayReadsMinusOneAndOnALaterOnePlusOne() {
        DateTimeZone tokyo = DateTimeZone.forID("Asia/Tokyo");
        DateTimeZone newYork = DateTimeZone.forID("America/New_York");
        DateTime nineInTokyo = new DateTime(2030, 3, 10, 9, 0, tokyo);
        // Worked case: 09:00 on 10 March in Tokyo (UTC+9) is 00:00 UTC, which is 19:00 on 9 March
        // in New York (UTC-5 at that moment), one local day before the reference, hence "-1";
        // 20:00 on 9 March in New York is 10:00 on 10 March in Tokyo, hence "+1".
        assertEquals("7:00 PM -1", DateHelper.formatDateWithDayOffset(nineInTokyo.withZone(newYork), nineInTokyo, "h:mm aaa"));
        DateTime eightInNewYork = new DateTime(2030, 3, 9, 20, 0, newYork);
        assertEquals("10:00 AM +1", DateHelper.formatDateWithDayOffset(eightInNewYork.withZone(tokyo), eightInNewYork, "h:mm aaa"));
    }

    @Test
    public void onlyARefusedJoinCarriesTheConflictingSessions() {
        ConflictedSessionHolder holder = new ConflictedSessionHolder(Collections.emptyList());
        // Only the session-conflict code yields the holder's list; a closed-session error returns
        // null even though it carries a payload.
        assertEquals(holder.getConflictedSessions(), SessionHelper.getConflictedSessions(
                new OnPurposeException("v4/sessions#join#session_conflict", "Session conflict", "overlaps", holder)));
        assertNull(SessionHelper.getConflictedSessions(new OnPurposeException("v4/sessions#join#closed", "Closed", "closed", session(1, 0))));
    }

    @Test
    public void aStoredReminderTimeIsReadBackAsItsOption() {
        // 900 and 3600 seconds match options; 0 and 2700 seconds (45 minutes, which no option here
        // matches) both read as no reminder.
        assertEquals(ReminderOption.FIFTEEN_MIN, SessionHelper.getReminderOption(900));
        assertEquals(ReminderOption.SIXTY_MIN, SessionHelper.getReminderOption(3600));
        assertEquals(ReminderOption.NO_REMINDER, SessionHelper.getReminderOption(0));
        assertEquals(ReminderOption.NO_REMINDER, SessionHelper.getReminderOption(45 * 60));
    }
}
