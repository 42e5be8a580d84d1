/*
 * Handles two broadcasts. On boot completion it asks ReminderHelper to reschedule from the current
 * time. On the session-reminder action it builds the app's launch intent, attaches the session id
 * through LocalReminderNotificationHandler.toBundle, and shows a notification titled from the
 * intent's extra. Any other action is ignored.
 */
package com.zalviren.carbon.provider.service.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalviren.carbon.R;
import com.zalviren.carbon.provider.helper.NotificationHelper;
import com.zalviren.carbon.provider.helper.ReminderHelper;

/**
 * Shows a session's reminder when its alarm goes off, and sets the stored alarms again once the
 * device has started (alarms do not survive a restart).
 */
public class ReminderReceiver extends BroadcastReceiver {

    public static final String ACTION_SESSION_REMINDER = "com.zalviren.carbon.action.SESSION_REMINDER";
    public static final String EXTRA_SESSION_ID = "extra_session_id";
    public static final String EXTRA_TITLE = "extra_title";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            ReminderHelper.rescheduleAll(context, System.currentTimeMillis());
        } else if (ACTION_SESSION_REMINDER.equals(intent.getAction())) {
            // Falls back to -1 when the extra is missing, and that value then flows on as both the
            // bundled id and the notification id.
            long sessionId = intent.getLongExtra(EXTRA_SESSION_ID, -1);
            Intent openIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // getLaunchIntentForPackage may return null, and the notification is then shown with a
            // null intent that carries no extras.
            if (openIntent != null) {
                openIntent.putExtras(LocalReminderNotificationHandler.toBundle(sessionId));
            }
            // The int cast keeps the low 32 bits, so a session id of 4294967297 gives notification
            // id 1.
            NotificationHelper.showNotification(context, (int) sessionId, intent.getStringExtra(EXTRA_TITLE),
                    context.getString(R.string.session_reminder_message), openIntent);
        }
    }
}
