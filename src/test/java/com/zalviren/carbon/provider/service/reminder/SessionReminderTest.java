/*
 * Checks session reminders against Robolectric's shadow AlarmManager and NotificationManager, with
 * Realm holding the stored reminders. A reminder written through ReminderHelper inside a Realm
 * transaction sets an alarm at its time. Passing the alarm's saved intent to ReminderReceiver
 * posts a notification keyed by the session id, and a boot broadcast to the same receiver sets the
 * alarm again from what Realm holds. SessionHelper turns a backend exchange's reminder_time into
 * an alarm counted back from the session start. Deleting reminders by component or by session ids
 * cancels the matching alarms.
 */
package com.zalviren.carbon.provider.service.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.drarerex.frame.TestFrameApp;
import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.model.entity.SessionExchange;
import com.zalviren.carbon.model.entity.jsonapi.SessionExchangeJsonApi;
import com.zalviren.carbon.model.response.CarbonObjectDocument;
import com.zalviren.carbon.provider.helper.ReminderHelper;
import com.zalviren.carbon.provider.helper.SessionHelper;
import com.zalviren.carbon.provider.network.helper.MoshiHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestFrameApp.class)
public class SessionReminderTest {

    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Realm.init has to run before any getDefaultInstance call, including the ones made inside
        // the helpers.
        Realm.init(app);
        // The shadow wraps the application's AlarmManager, the same one the helpers schedule on.
        alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
    }

    private void setReminder(long sessionId, long componentId, long notifyAt) {
        // try-with-resources closes the instance. executeTransaction commits the write, or rolls
        // it back if the helper throws.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> ReminderHelper.setReminder(r, new SessionReminder(sessionId, componentId, notifyAt, "Opening keynote")));
        }
    }

    @Test
    public void reminderRingsAtItsTimeShowsTheSessionAndComesBackAfterARestart() throws Exception {
        // One hour ahead, in milliseconds, so the alarm is still in the future when it is
        // scheduled.
        long notifyAt = System.currentTimeMillis() + 60 * 60 * 1000L;
        setReminder(400, 201, notifyAt);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // triggerAtTime is compared to the exact millisecond, so the stored reminder is scheduled
        // at notifyAt with no offset.
        assertEquals(notifyAt, alarm.triggerAtTime);

        // The alarm goes off: the receiver shows the session's reminder.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new ReminderReceiver().onReceive(app, fired);
        // The notification is looked up by the session id (400), not by the component id (201).
        Notification notification = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(400);
        assertNotNull(notification);
        assertEquals("Opening keynote", notification.extras.getString(Notification.EXTRA_TITLE));

        // The device restarts: its alarms are gone, and the boot broadcast sets the stored one again.
        ShadowAlarmManager.reset();
        // reset drops every scheduled alarm, as a restart would. The shadow is fetched again
        // afterwards.
        alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        assertNull(alarms.getNextScheduledAlarm());
        // The boot intent carries no reminder data, so the alarm that comes back must be rebuilt
        // from the reminder stored in Realm.
        new ReminderReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(notifyAt, alarms.getNextScheduledAlarm().triggerAtTime);
    }

    /**
     * The user's exchange for a session as the backend sends it (reminder in seconds).
     */
    @SuppressWarnings("unchecked")
    private static SessionExchange exchange(boolean attending, int reminderTime) throws Exception {
        // A JSON:API document whose reminder_time is in seconds. attending and reminderTime are
        // spliced in as literals.
        String json = "{\"data\":{\"type\":\"session_exchanges\",\"id\":\"9\",\"attributes\":{\"session_id\":400,"
                + "\"is_attending\":" + attending + ",\"reminder_time\":" + reminderTime + "}}}";
        // Parsed through the raw CarbonObjectDocument class, hence the unchecked assignment.
        // document.get() yields the data resource.
        CarbonObjectDocument<SessionExchangeJsonApi> document = MoshiHelper.getInstance().getMoshiInstance()
                .adapter(CarbonObjectDocument.class).fromJson(json);
        return SessionExchange.fromJsonApi(document.get());
    }

    @Test
    public void aJoinedSessionsReminderRingsItsTimeBeforeTheStartAndGoesWhenTheReminderIsTakenOff() throws Exception {
        // The start time is in epoch seconds, two hours ahead, so a 900-second reminder still
        // falls in the future.
        long startTime = System.currentTimeMillis() / 1000 + 2 * 60 * 60;
        Session session = new Session();
        session.setId(400);
        session.setName("Opening keynote");
        session.setStartTime(startTime);

        SessionHelper.handleSessionReminder(session, exchange(true, 900)).blockingAwait();
        // Seconds become milliseconds after the subtraction: a start of S gives an alarm at (S -
        // 900) * 1000, fifteen minutes before the session.
        assertEquals((startTime - 900) * 1000, alarms.getNextScheduledAlarm().triggerAtTime);

        // A reminder_time of 0 means no reminder. The alarm set above is cancelled and no new one
        // is set.
        SessionHelper.handleSessionReminder(session, exchange(true, 0)).blockingAwait();
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void removingTheComponentOrTheSessionCancelsItsReminder() {
        long notifyAt = System.currentTimeMillis() + 60 * 60 * 1000L;
        setReminder(400, 201, notifyAt);
        // The second reminder is one second later, so the alarm that remains shows which reminder
        // survived.
        setReminder(401, 202, notifyAt + 1000);

        try (Realm realm = Realm.getDefaultInstance()) {
            // Only reminders of component 201 are removed. The alarm for 202 stays, which the
            // count of 1 checks.
            realm.executeTransaction(r -> ReminderHelper.deleteRemindersByComponent(r, 201));
        }
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(notifyAt + 1000, alarms.getNextScheduledAlarm().triggerAtTime);

        try (Realm realm = Realm.getDefaultInstance()) {
            // Deleting by session id takes a list of Long ids; removing 401 leaves no alarm.
            realm.executeTransaction(r -> ReminderHelper.deleteRemindersBySessionIds(r, Collections.singletonList(401L)));
        }
        assertNull(alarms.getNextScheduledAlarm());
    }
}
