/*
 * Builds and posts local notifications. createNotificationChannel registers a channel on Android
 * 8.0 (API 26) and later. showNotification posts to the channel whose id comes from the
 * default_notification_channel_id string. On API 26 and later the system drops a notification
 * whose channel id was never created, so a channel with that same id has to be created before the
 * first post.
 */
package com.zalviren.carbon.provider.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.zalviren.carbon.R;

public final class NotificationHelper {

    private NotificationHelper() {
    }

    public static void createNotificationChannel(Context context, String channelId, String name, int importance,
                                                 String description, Boolean showBadge, int color) {
        // NotificationChannel exists only from API 26; older versions have no channels, and the
        // call returns without doing anything.
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(channelId, name, importance);
        channel.setDescription(description);
        // A null showBadge counts as false.
        channel.setShowBadge(Boolean.TRUE.equals(showBadge));
        channel.enableLights(true);
        channel.setLightColor(color);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * Posts a notification on the app's channel; tapping it starts openIntent.
     */
    public static void showNotification(Context context, int id, String title, String body, @Nullable Intent openIntent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id))
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true);
        if (openIntent != null) {
            // The notification id is also the request code, so each id gets its own PendingIntent.
            // FLAG_UPDATE_CURRENT swaps in the new extras for an existing one with the same id and
            // intent. Android 12 and later require a mutability flag.
            builder.setContentIntent(PendingIntent.getActivity(context, id, openIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with the same id replaces the notification already shown.
        notificationManager.notify(id, builder.build());
    }
}
