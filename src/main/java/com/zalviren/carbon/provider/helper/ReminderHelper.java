/*
 * Keeps stored SessionReminder rows and their AlarmManager alarms in step. setReminder clears the
 * session's earlier reminders, stores the new one and arms it. The delete methods cancel each
 * alarm before removing its row, and rescheduleAll re-arms the future ones from the default Realm.
 * The Realm-taking methods write through the caller's Realm, so they must run inside its
 * transaction, as SessionHelper.inTransaction provides. Each alarm reaches ReminderReceiver with
 * the session id and title.
 */
package com.zalviren.carbon.provider.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.drarerex.frame.core.FrameApp;
import com.zalviren.carbon.provider.service.reminder.ReminderReceiver;
import com.zalviren.carbon.provider.service.reminder.SessionReminder;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

/**
 * Local session reminders: an alarm that fires ReminderReceiver, and its stored SessionReminder.
 */
public final class ReminderHelper {

    private ReminderHelper() {
    }

    private static Context getContext() {
        return FrameApp.getInstance();
    }

    /**
     * The request code is the session id cast to int, so one session always maps to the same
     * PendingIntent. That match is how cancelAlarm finds the alarm that scheduleAlarm set. Ids
     * that differ only above the low 32 bits share one request code.
     */
    static PendingIntent getReminderIntent(Context context, SessionReminder reminder) {
        Intent intent = new Intent(context, ReminderReceiver.class)
                .setAction(ReminderReceiver.ACTION_SESSION_REMINDER)
                .putExtra(ReminderReceiver.EXTRA_SESSION_ID, reminder.getSessionId())
                .putExtra(ReminderReceiver.EXTRA_TITLE, reminder.getTitle());
        return PendingIntent.getBroadcast(context, (int) reminder.getSessionId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Sets the alarm for the stored reminder.
     */
    public static void scheduleAlarm(Context context, SessionReminder reminder) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // notifyAt is in epoch milliseconds. RTC_WAKEUP wakes the device, and set is inexact on
        // API 19 and later, so the alarm may fire somewhat after that time.
        alarmManager.set(AlarmManager.RTC_WAKEUP, reminder.getNotifyAt(), getReminderIntent(context, reminder));
    }

    private static void cancelAlarm(Context context, SessionReminder reminder) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getReminderIntent(context, reminder));
    }

    /**
     * Stores the reminder and sets its alarm, replacing an earlier one for the session. Runs
     * inside a transaction on realm.
     */
    public static void setReminder(Realm realm, SessionReminder reminder) {
        // Cancelling the old reminders first means a changed notify time leaves no stale alarm
        // behind.
        deleteReminders(realm, realm.where(SessionReminder.class).equalTo("sessionId", reminder.getSessionId()).findAll());
        realm.copyToRealmOrUpdate(reminder);
        scheduleAlarm(getContext(), reminder);
    }

    private static void deleteReminders(Realm realm, RealmResults<SessionReminder> reminders) {
        Context context = getContext();
        // The alarms are cancelled while the rows can still be read, since a deleted Realm object
        // can no longer be read.
        for (SessionReminder reminder : reminders) {
            cancelAlarm(context, reminder);
        }
        // The loop walks a copy, so that deleting objects doesn't change the results being
        // iterated.
        for (SessionReminder reminder : new ArrayList<>(reminders)) {
            RealmObject.deleteFromRealm(reminder);
        }
    }

    public static void deleteRemindersBySessionIds(Realm realm, List<Long> sessionIds) {
        // A null or empty list returns before any query is built.
        if (sessionIds == null || sessionIds.isEmpty()) {
            return;
        }
        deleteReminders(realm, realm.where(SessionReminder.class).in("sessionId", sessionIds.toArray(new Long[0])).findAll());
    }

    public static void deleteRemindersByComponent(Realm realm, long componentId) {
        deleteReminders(realm, realm.where(SessionReminder.class).equalTo("componentId", componentId).findAll());
    }

    /**
     * Sets the alarms of the stored reminders that are still to come again, as after a restart
     * of the device.
     */
    public static void rescheduleAll(Context context, long now) {
        try (Realm realm = Realm.getDefaultInstance()) {
            // now + 1 with greaterThanOrEqualTo keeps only reminders strictly in the future. For
            // example, with now 1000, notifyAt 1001 is re-armed but 1000 is not.
            for (SessionReminder reminder : realm.where(SessionReminder.class).greaterThanOrEqualTo("notifyAt", now + 1).findAll()) {
                scheduleAlarm(context, reminder);
            }
        }
    }
}
