/*
 * Robolectric tests of how Home reacts to pushes, bans, analytics and background sync, run as Ada
 * against the stub backend. Each test starts signed in, and a catch-all bus subscriber records
 * what Home posts so tests can tell which screen it asked to open. Push tests build the FMS
 * service and deliver a RemoteMessage. They launch the saved intent of the resulting notification,
 * then launch the activity that screen starts, which must be Home. Tests that edit backend records
 * put them back in finally blocks. Analytics checks search the queued payload text from
 * SettingsTest for JSON fragments.
 */
package com.zalviren.carbon.view.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarerex.frame.provider.event.EventBusManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.common.eventbus.Subscribe;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.zalviren.carbon.provider.helper.ChatHelper;
import com.zalviren.carbon.provider.helper.ComponentHelper;
import com.zalviren.carbon.view.home.pages.events.announcement.AnnouncementListToolbarFragment;
import com.zalviren.carbon.view.home.pages.events.wall.PostDetailToolbarFragment;
import com.zalviren.carbon.AppScreens;
import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.Event;
import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.model.event.OpenComponentDetailEvent;
import com.zalviren.carbon.model.event.OpenConnectionRequestListEvent;
import com.zalviren.carbon.model.event.OpenConversationForIdEvent;
import com.zalviren.carbon.model.event.QuitBannedAttendeeFromEvent;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.zalviren.carbon.provider.service.remote.fcm.FMS;
import com.zalviren.carbon.stub.backend.BackendServer;
import com.zalviren.carbon.stub.backend.BackendStore;
import com.zalviren.carbon.view.home.pages.me.settings.SettingsTest;
import com.zalviren.carbon.view.splash.SplashScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import io.realm.Realm;

/** Ada opens the app from pushes, is banned from an event, is identified and counted by the analytics, and her events stay in sync while the app is in the background. */
@RunWith(RobolectricTestRunner.class)
public class PushAndTelemetryTest {

    /**
     * The Home opened at sign-in; enterTheSummit and the background test act on it, while push
     * tests check the new Home that tap returns.
     */
    private HomeActivity home;
    /** What Home posted on the app's bus for its screens to open. */
    private final List<Object> posted = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        AppScreens.startBackend();
        home = HomeScreensTest.signInAndStart("uid-ada");
        // The subscriber's parameter is Object, so the bus hands it every event type posted.
        EventBusManager.getInstance().register(new Object() {
            @Subscribe
            public void on(Object event) {
                posted.add(event);
            }
        });
    }

    /** Shows the push as the app's messaging service does and taps it: the launcher hands its extras to Home. */
    private HomeActivity tap(Map<String, String> data) throws Exception {
        FMS fms = Robolectric.buildService(FMS.class).create().get();
        NotificationManager manager = (NotificationManager) fms.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears earlier notifications so the first one read below comes from this message, even
        // when a test taps twice.
        manager.cancelAll();
        fms.onMessageReceived(new RemoteMessage(data));
        Intent tapped = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // Launches the tapped intent, takes the next activity that screen started and launches it;
        // the cast fails if that is not Home.
        return (HomeActivity) AppScreens.launch(AppScreens.nextStarted(AppScreens.launch(tapped)));
    }

    private static int tab(HomeActivity home) {
        // Returns the menu item id of the selected bottom tab, for comparison with the R.id.nav
        // ids.
        return home.<BottomNavigationView>findViewById(R.id.bottomNavigationHome).getSelectedItemId();
    }

    private boolean posted(Class<?> type) {
        // True if any recorded event is an instance of type, subclasses included.
        return posted.stream().anyMatch(type::isInstance);
    }

    /** Enters the summit (event 100) from Ada's events list. */
    private void enterTheSummit() throws InterruptedException {
        // Returns early when Home is already inside event 100, so repeated calls are harmless.
        if (home.getInsideEventId() == 100L) return;
        // A one-element array lets the lambda below store the list it finds, since a lambda can
        // only capture effectively final locals.
        RecyclerView[] list = new RecyclerView[1];
        // The assignment inside the condition keeps the recycler from the last passing check for
        // the click below.
        AppScreens.waitUntil("my events", () -> home.findViewById(R.id.frameMyEvents) != null
                && (list[0] = home.findViewById(R.id.frameMyEvents).findViewById(R.id.recyclerView)) != null
                && list[0].getChildCount() > 0
                && "Harbour Tech Summit".contentEquals(((TextView) list[0].getChildAt(0).findViewById(R.id.textName)).getText()));
        // Clicks the first row, which the wait proved is the summit.
        list[0].getChildAt(0).performClick();
        AppScreens.waitUntil("the event entered", () -> home.getInsideEventId() == 100L);
    }

    @Test
    public void aChatPushOpensTheConversation() throws Exception {
        // A type "9" push carrying conversation c1 must post an open event for c1 and select the
        // conversations tab.
        HomeActivity opened = tap(Map.of("conversation_id", "c1", "title", "Ann", "body", "hi", "type", "9"));
        AppScreens.waitUntil("the conversation", () -> posted.stream().anyMatch(e -> e instanceof OpenConversationForIdEvent
                && "c1".equals(((OpenConversationForIdEvent) e).getConversationId())));
        assertEquals(R.id.navConversations, tab(opened));
        // The quotes make the match a whole JSON string value, not part of a longer name.
        AppScreens.waitUntil("the tracked click", () -> SettingsTest.analyticsQueue().contains("\"Push Notification Clicked\""));
    }

    @Test
    public void aConnectionPushOpensTheRequests() throws Exception {
        // A type "1" push must post the request-list event and select the connections tab.
        HomeActivity opened = tap(Map.of("component_id", "5", "root_id", "7", "type", "1", "title", "Ben wants to connect"));
        AppScreens.waitUntil("the connection requests", () -> posted(OpenConnectionRequestListEvent.class));
        assertEquals(R.id.navConnections, tab(opened));
    }

    @Test
    public void aRemovedSessionPushDropsItAndOpensTheAgenda() throws Exception {
        enterTheSummit();
        // The agenda's components and sessions, as the event's landing and agenda load them
        EventInteractor events = HomeActivity.getHomeControllerComponent().eventInteractor();
        // Holds either the sessions or the error, so the wait ends on success or failure; the
        // Realm count then shows whether session 400 was stored.
        Object[] loaded = new Object[1];
        // Components load before the sessions difference for component 201, the order the landing
        // and agenda use.
        events.getComponents(100L).flatMap(components -> events.getSessionsDifference(100L, 201L))
                .subscribe(sessions -> loaded[0] = sessions, error -> loaded[0] = error);
        AppScreens.waitUntil("the agenda loaded", () -> loaded[0] != null);
        try (Realm realm = Realm.getDefaultInstance()) {
            assertEquals(1, realm.where(Session.class).equalTo("id", 400L).count());
        }
        // The backend has dropped the session when it sends the push (a later load must not bring it back)
        List<JsonObject> sessions = BackendServer.startDefault().store().list("sessions");
        JsonObject session = BackendServer.startDefault().store().get("sessions", 400L);
        // The index is kept so the finally block puts the session back where it was.
        int at = sessions.indexOf(session);
        sessions.remove(session);
        try {
            // A type "8" push names component 201 and session 400; Home must open component 201 as
            // type 2 and delete session 400 from Realm.
            tap(Map.of("component_id", "201", "session_ids", "400", "type", "8", "title", "Session removed"));
            AppScreens.waitUntil("the agenda", () -> posted.stream().anyMatch(e -> e instanceof OpenComponentDetailEvent
                    && ((OpenComponentDetailEvent) e).getComponentId() == 201L && ((OpenComponentDetailEvent) e).getComponentType() == 2));
            try (Realm realm = Realm.getDefaultInstance()) {
                assertNull(realm.where(Session.class).equalTo("id", 400L).findFirst());
            }
        } finally {
            sessions.add(at, session);
        }
    }

    /** An announcement push opens the announcement's link first (type 3), else the announcements (type 4). */
    @Test
    public void anAnnouncementPushOpensItsLinkOrTheAnnouncements() throws Exception {
        enterTheSummit();
        // The push refers to component 203, so the test waits until it is known locally before
        // tapping.
        AppScreens.waitUntil("the announcements component", () -> ComponentHelper.getComponent(203L) != null);
        HomeActivity opened = tap(Map.of("component_id", "203", "root_id", "701", "type", "3", "title", "Badge desk moved"));
        // Type 3 makes Home start an intent whose data is the announcement's link.
        assertEquals("https://example.com/desk", AppScreens.nextStarted(opened).getDataString());
        // Type 4 with the same ids must show the announcement list fragment containing the title.
        HomeActivity listed = tap(Map.of("component_id", "203", "root_id", "701", "type", "4", "title", "Badge desk moved"));
        AppScreens.waitUntil("the announcements", () -> listed.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof AnnouncementListToolbarFragment) && AppScreens.describe(listed).contains("Badge desk moved"));
    }

    @Test
    public void aWallPushOpensThePostsDetail() throws Exception {
        enterTheSummit();
        // Waits for component 206 locally before the type "5" push for post 900.
        AppScreens.waitUntil("the wall component", () -> ComponentHelper.getComponent(206L) != null);
        HomeActivity opened = tap(Map.of("component_id", "206", "root_id", "900", "type", "5", "title", "Ben posted"));
        // Passes once a post detail fragment shows the post's text in text_post_comments.
        AppScreens.waitUntil("the post's detail", () -> opened.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof PostDetailToolbarFragment && "See you tomorrow".contentEquals(
                        ((TextView) f.getView().findViewById(R.id.text_post_comments)).getText())));
    }

    @Test
    public void aBannedAttendeeIsTakenOutOfTheEventAndToTheStart() throws Exception {
        // Ada's attendee comes back banned when entering the summit loads it
        JsonObject attendee = BackendStore.attributes(BackendServer.startDefault().store().get("attendees", 600L));
        // Set before entering, so the attendee load on entry returns Ada banned.
        attendee.addProperty("is_banned", true);
        try {
            enterTheSummit();
            AppScreens.waitUntil("the ban", () -> posted(QuitBannedAttendeeFromEvent.class));
            AppScreens.waitUntil("the start", () -> {
                Intent started;
                // Drains the queue of started activities until the splash appears; a false return
                // lets the wait retry, continuing past intents already read.
                while ((started = shadowOf(home).getNextStartedActivity()) != null) { // the screens entering opened first
                    if (SplashScreenActivity.class.getName().equals(started.getComponent().getClassName())) return true;
                }
                return false;
            });
        } finally {
            // Clears the ban even if a wait fails.
            attendee.addProperty("is_banned", false);
        }
        // After the ban, the latest toast is the banned message and event 100 is gone from Realm.
        assertEquals(home.getString(R.string.event_banned_message), ShadowToast.getTextOfLatestToast());
        try (Realm realm = Realm.getDefaultInstance()) {
            assertNull(realm.where(Event.class).equalTo("id", 100L).findFirst());
        }
    }

    @Test
    public void theSignedInUserIsIdentifiedWithTheirTraits() throws Exception {
        // Waits for Ada's email trait, then checks the same queue for an identify call with her
        // notification key and platform.
        AppScreens.waitUntil("the identity", () -> SettingsTest.analyticsQueue().contains("\"email\":\"ada@example.com\""));
        String queued = SettingsTest.analyticsQueue();
        assertTrue(queued.contains("\"type\":\"identify\""));
        assertTrue(queued.contains("\"notification_key\""));
        assertTrue(queued.contains("\"platform\":\"android\""));
    }

    @Test
    public void thePushTokenReachesTheBackendOnEachStartAndWhenItChanges() throws Exception {
        JsonObject ada = BackendServer.startDefault().store().first("users", u -> "uid-ada".equals(BackendStore.stringField(u, "uid")));
        // The key is removed so the wait below passes only when the new start sends it again.
        BackendStore.attributes(ada).remove("notification_key");
        Context context = home.getApplicationContext();
        // Relaunching through the launcher intent counts as a fresh start.
        AppScreens.launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        AppScreens.waitUntil("the device's token", () -> token.equals(BackendStore.stringField(ada, "notification_key")));
        // A changed token must reach the backend too, replacing the one sent at start.
        Robolectric.buildService(FMS.class).create().get().onNewToken("token-2");
        AppScreens.waitUntil("the new token", () -> "token-2".equals(BackendStore.stringField(ada, "notification_key")));
    }

    @Test
    public void eachMinuteInsideAnEventIsCounted() throws Exception {
        enterTheSummit();
        TestScheduler minutes = new TestScheduler();
        // The test scheduler must be installed before startUptimeCounter so the counter's timer
        // runs on it; advanceTimeBy then fires a minute at once.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> minutes);
        try {
            home.getPresenterHome().startUptimeCounter();
            minutes.advanceTimeBy(1, TimeUnit.MINUTES);
        } finally {
            // A null handler brings back the default computation scheduler for later code.
            RxJavaPlugins.setComputationSchedulerHandler(null);
        }
        AppScreens.waitUntil("the uptime ping", () -> SettingsTest.analyticsQueue().contains("\"Event Uptime\""));
    }

    /**
     * Returns the name of the event stored in Realm, or null when it is absent; try-with-resources
     * closes the Realm.
     */
    private static String storedName(long eventId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            Event event = realm.where(Event.class).equalTo("id", eventId).findFirst();
            return event == null ? null : event.getName();
        }
    }

    @Test
    public void inTheBackgroundAChangedEventIsSyncedFromTheRealtimeBoard() throws Exception {
        // Home's own loads of the lists that hold the summit are done before the backend renames it
        AppScreens.waitUntil("the featured and my events", () -> ((RecyclerView) home.findViewById(R.id.frameFeaturedEvents)
                .findViewById(R.id.recyclerView)).getChildCount() > 0
                && ((RecyclerView) home.findViewById(R.id.frameMyEvents).findViewById(R.id.recyclerView)).getChildCount() > 0);
        // The app is sent to the background before the change, so any sync has to happen there.
        AppScreens.toBackground();
        JsonObject summit = BackendStore.attributes(BackendServer.startDefault().store().get("events", 100L));
        try {
            BackendStore.put(summit, "name", "Harbour Tech Summit 2");
            // The backend's change marker on the realtime board of events
            FirebaseDatabase.getInstance().getReference(home.getString(R.string.realtime_database_ref)).child("event")
                    .push().setValue(Map.of("id", 100L, "last_updated_at", ChatHelper.getNowForChat() + 5));
            AppScreens.waitUntil("the synced name", () -> "Harbour Tech Summit 2".equals(storedName(100L)));
        } finally {
            // Puts the summit's original name back whether or not the sync came.
            BackendStore.put(summit, "name", "Harbour Tech Summit");
        }
    }
}
