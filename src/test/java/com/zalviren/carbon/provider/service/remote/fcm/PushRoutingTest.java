/*
 * Feeds FCM data maps to an FMS service that Robolectric creates, and reads back the notification
 * it posts. tapExtras clears earlier notifications so that the first one listed belongs to this
 * message. It checks the title against the data and returns the extras of the intent the
 * notification's tap would send. Each handler's fromBundle is expected to accept only its own kind
 * of push and to give null for the others.
 */
package com.zalviren.carbon.provider.service.remote.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** A push is shown as a notification; the extras its tap opens the app with pick one handler by type. */
@RunWith(RobolectricTestRunner.class)
public class PushRoutingTest {

    private Bundle tapExtras(Map<String, String> data) {
        FMS fms = Robolectric.buildService(FMS.class).create().get();
        NotificationManager manager = (NotificationManager) fms.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every call uses the same application notification manager. Without cancelAll, get(0)
        // could return the notification of an earlier push.
        manager.cancelAll();
        fms.onMessageReceived(new RemoteMessage(data));
        Notification last = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(data.get("title"), last.extras.getString(Notification.EXTRA_TITLE));
        // contentIntent is a PendingIntent, and its shadow exposes the intent it wraps.
        return shadowOf(last.contentIntent).getSavedIntent().getExtras();
    }

    @Test
    public void chatGeneralAndSessionPushesEachReachTheirOwnHandler() {
        // The chat push carries a conversation_id, which the chat handler reads back as c1. The
        // other two handlers must return null for it.
        Bundle chat = tapExtras(Map.of("conversation_id", "c1", "title", "Ann", "body", "hi", "type", "9"));
        assertEquals("c1", ChatNotificationHandler.fromBundle(chat).getConversationId());
        assertNull(SocioNotificationHandler.fromBundle(chat));
        assertNull(UpdateRemoveReminderHandler.fromBundle(chat));

        // This push has a root_id and type 3, which the general handler exposes as its root id and
        // type.
        Bundle announcement = tapExtras(Map.of("component_id", "5", "root_id", "7", "type", "3", "title", "News"));
        SocioNotificationHandler socio = SocioNotificationHandler.fromBundle(announcement);
        assertEquals(3, socio.getType());
        assertEquals(7, socio.getRootId());
        assertNull(ChatNotificationHandler.fromBundle(announcement));
        assertNull(UpdateRemoveReminderHandler.fromBundle(announcement));

        // This push has a component_id, type 8 and no root_id. Only the reminder handler is
        // expected to take it, reading component 5.
        Bundle removed = tapExtras(Map.of("component_id", "5", "type", "8", "title", "Session removed"));
        assertEquals(5, UpdateRemoveReminderHandler.fromBundle(removed).getComponentId());
        assertNull(SocioNotificationHandler.fromBundle(removed));
    }
}
