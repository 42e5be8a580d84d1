/*
 * Robolectric tests that enter an event's landing from the home screen and check what its
 * components show, open, store and report to analytics. Before each test, setup starts the local
 * backend, retrying while its port is busy. It then adds extra exhibitor rows, signs in, launches
 * the home activity and joins the event. Teardown removes exactly those rows, because later tests
 * use the same backend. Tests find views by text, poll with AppScreens.waitUntil, and read
 * outcomes from the backend store, the local Realm database, started intents and the analytics
 * queue. Realtime updates are driven by pushing change maps under the realtime database reference.
 */
package com.zalviren.carbon.view.home.pages.events.landing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.firebase.database.FirebaseDatabase;
import com.zalviren.carbon.AppScreens;
import com.zalviren.carbon.R;
import com.zalviren.carbon.view.event.groupchat.GroupChatActivity;
import com.zalviren.carbon.core.CarbonApp;
import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.model.entity.Event;
import com.zalviren.carbon.model.entity.Item;
import com.zalviren.carbon.model.entity.Announcement;
import com.zalviren.carbon.model.entity.WebItem;
import com.zalviren.carbon.model.entity.QrItem;
import com.zalviren.carbon.model.entity.realtime.UserBoard;
import com.zalviren.carbon.model.event.OpenEventLandingInHomeActivityEvent;
import com.zalviren.carbon.provider.manager.review.CarbonReviewManager;
import com.zalviren.carbon.provider.helper.ChatHelper;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.zalviren.carbon.stub.backend.BackendServer;
import com.zalviren.carbon.stub.backend.BackendStore;
import com.zalviren.carbon.view.home.HomeActivity;
import com.zalviren.carbon.view.home.HomeScreensTest;
import com.zalviren.carbon.view.home.pages.me.settings.SettingsTest;
import com.zalviren.carbon.view.home.pages.events.followus.FollowUsToolbarFragment;
import com.zalviren.carbon.view.home.pages.events.map.map_list.MapListToolbarFragment;
import com.zalviren.carbon.view.home.pages.events.wall.WallToolbarFragment;
import com.zalviren.carbon.view.home.pages.me.settings.SettingsTest;
import com.drarerex.frame.view.base.BasePresenterImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;

import java.util.HashMap;
import java.util.Map;

/**
 * The landing of the sample's "Harbour Tech Summit" and the components it opens, entered from
 * Home as a signed-in user does: joined and loaded as the event overview joins it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class EventLandingTest {

    /**
     * The activity that every view helper searches. The rotation test reassigns it to the
     * recreated instance, so helpers called afterwards follow the new screen.
     */
    private HomeActivity home;
    /**
     * Flat pairs of table name and stored row, in the order they were added. JUnit builds a new
     * instance for each test, so this starts empty. If setup fails before the rows are recorded,
     * teardown removes no rows but still strips the added links from item 500.
     */
    private Object[] added = {};

    @Before
    public void enterTheSummit() throws Exception {
        // Runs before the data is seeded and before the app launches, so the event the app first
        // downloads already contains the added tracks, items and sponsor list.
        startBackend();
        addExhibitorData();
        // Signs in and then blocks on fetching the current user, so the profile is loaded before
        // the home activity starts.
        FirebaseAuth.getInstance().signInWithCustomToken("1");
        CarbonApp.getInstance().getAppComponent().userInteractor().getMyself().blockingGet();
        // The cast relies on AppScreens.launch returning the activity built from this intent.
        home = (HomeActivity) AppScreens.launch(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        // Text in the home screen's description containing the event name is taken as the sign
        // that the featured event has loaded.
        AppScreens.waitUntil("the featured event", () -> shows("Harbour Tech Summit"));
        // Join as the event overview's Join does, then enter the event the way it does.
        HomeScreensTest.joinAndLoadTheSummit();
    }

    /** Other test runs on this machine may hold the backend's port for a while. */
    static void startBackend() throws Exception {
        // Deadline is 300 000 ms, five minutes, from the first attempt.
        long end = System.currentTimeMillis() + 300_000;
        // Only a BindException is retried; any other failure propagates at once. Example: if the
        // port frees after about 12 seconds, roughly a dozen one-second attempts fail and the next
        // one returns.
        while (true) {
            try {
                AppScreens.startBackend();
                return;
            } catch (java.net.BindException e) {
                // The deadline is checked only after a failed attempt, so the last try may start
                // just before the deadline and its failure is rethrown.
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(1000);
            }
        }
    }

    /**
     * The exhibitor Carter & Co gets the track "Design" (Summit Events keeps none) and links to the
     * opening keynote and the guide, the exhibitors a guide that links out, and the event a sponsor
     * list with one sponsor.
     */
    void addExhibitorData() {
        // Every row added here is recorded in the added array, and teardown removes it again.
        BackendStore store = backend();
        // The track and the guide belong to component 205, whose items the tests open as
        // "Exhibitors".
        JsonObject track = store.add("tracks", attributes("name", "Design", "component_id", 205L), "event_id", 100L, "component_id", 205L);
        JsonObject guide = store.add("items", attributes("name", "Harbour guide", "info", "Booth 9", "outcome", "link", "url", "https://example.com/guide",
                "order_value", 3, "component_id", 205L), "event_id", 100L, "component_id", 205L);
        // The store assigns this component's id, so it is read back with BackendStore.id before
        // the sponsor item can point at it.
        JsonObject sponsors = store.add("components", attributes("name", "Sponsor", "type_id", 14, "order_value", 0, "event_id", 100L),
                "event_id", 100L);
        long sponsorsId = BackendStore.id(sponsors);
        // The sponsor list gets a single item. aOneItemListOpensStraightToItsItem relies on this
        // to open the detail without showing a list.
        JsonObject bank = store.add("items", attributes("name", "Harbour Bank", "outcome", "details", "order_value", 1, "component_id", sponsorsId),
                "event_id", 100L, "component_id", sponsorsId);
        // Builds {"tracks":{"data":[identifier]}} and attaches it to item 500, the item the tests
        // tap as Carter & Co.
        JsonArray data = new JsonArray();
        data.add(BackendStore.identifier(track));
        JsonObject tracks = new JsonObject();
        tracks.add("data", data);
        JsonObject relationships = new JsonObject();
        relationships.add("tracks", tracks);
        // JsonObject.add replaces any existing relationships member. Teardown removes the whole
        // member.
        store.get("items", 500L).add("relationships", relationships);
        // Gson turns the long arrays into JSON arrays. Session 400 and the guide become the two
        // linked entries that theActionsTakenOnTheLandingAreTracked expects under layout_linked.
        BackendStore.put(BackendStore.attributes(store.get("items", 500L)), "session_ids", new Gson().toJsonTree(new long[]{400L}));
        BackendStore.put(BackendStore.attributes(store.get("items", 500L)), "item_ids", new Gson().toJsonTree(new long[]{BackendStore.id(guide)}));
        // Stored as table, row, table, row, so the teardown loop can step through it two at a
        // time.
        added = new Object[]{"tracks", track, "items", guide, "components", sponsors, "items", bank};
    }

    /** Other tests of this run share the backend, so the added data goes again. */
    @After
    public void removeExhibitorData() {
        // Even indexes hold the table name and odd indexes hold the row. The links added to item
        // 500 are then removed field by field, since that row is not removed.
        for (int i = 0; i < added.length; i += 2) backend().remove((String) added[i], (JsonObject) added[i + 1]);
        backend().get("items", 500L).remove("relationships");
        BackendStore.attributes(backend().get("items", 500L)).remove("session_ids");
        BackendStore.attributes(backend().get("items", 500L)).remove("item_ids");
    }

    /**
     * Builds an attribute object from alternating key and value arguments, each written through
     * BackendStore.put. Example: attributes("name", "Design", "component_id", 205L) gives an
     * object with name Design and component_id 205. An odd number of arguments fails on pairs[i +
     * 1].
     */
    static JsonObject attributes(Object... pairs) {
        JsonObject attributes = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) BackendStore.put(attributes, (String) pairs[i], pairs[i + 1]);
        return attributes;
    }

    /** Enters the loaded event, as the overview does once it is joined. */
    void openLanding() throws InterruptedException {
        // Opening the landing goes through the event bus with the event id, not through a tap. The
        // wait then requires a resumed landing fragment and its "Follow us" tile.
        BasePresenterImpl.getEventBusManager().post(new OpenEventLandingInHomeActivityEvent(100L));
        AppScreens.waitUntil("the landing", () -> landing() != null && shows("Follow us"));
    }

    /**
     * A change marker on the realtime database stand-in, as the backend leaves one a few seconds
     * later: entering marks the boards read up to one second past the chat clock.
     */
    void markChange(String path, long id, long componentId, Object... more) {
        // Extra pairs go in first, so the fixed keys written after them win over any extra key
        // with the same name.
        Map<String, Object> change = new HashMap<>();
        for (int i = 0; i < more.length; i += 2) change.put((String) more[i], more[i + 1]);
        change.put("id", id);
        change.put("event_id", 100L);
        change.put("component_id", componentId);
        // Five past the chat clock. Entering marks boards read up to one past the clock, so a
        // change stamped at T + 5 still counts as new after an entry at T.
        change.put("last_updated_at", ChatHelper.getNowForChat() + 5);
        // push() adds a child under a generated key, so each call leaves a separate change even
        // when the same path and id are marked twice.
        FirebaseDatabase.getInstance().getReference(home.getString(R.string.realtime_database_ref))
                .child(path).push().setValue(change);
    }

    /**
     * Reads announcement 700 from Realm. A missing row yields false rather than an exception, so
     * it can be polled before the announcement is stored.
     */
    static boolean hasTitle(String title) {
        Announcement announcement = stored(Announcement.class, 700L);
        return announcement != null && title.equals(announcement.getTitle());
    }

    String retitleTheAnnouncement() {
        // nanoTime makes each title unique. A wait for the new title therefore cannot pass on a
        // title set earlier in the same test.
        String title = "Doors open at " + System.nanoTime();
        // Only the backend row changes. The app shows the title only after it downloads the
        // announcement again.
        BackendStore.put(BackendStore.attributes(backend().get("announcements", 700L)), "title", title);
        return title;
    }

    /**
     * Only a fragment in the resumed state counts. While another screen covers the landing, this
     * can return null even though the landing fragment is still added.
     */
    EventLandingFragment landing() {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof EventLandingFragment && fragment.isResumed()) return (EventLandingFragment) fragment;
        }
        return null;
    }

    /**
     * False when no view has the id or when the view or one of its ancestors is not shown.
     */
    boolean visible(int id) {
        View view = home.findViewById(id);
        return view != null && view.isShown();
    }

    /**
     * A substring test on AppScreens.describe output, so shows("Summit") is true whenever "Harbour
     * Tech Summit" is on screen.
     */
    boolean shows(String text) {
        return AppScreens.describe(home).contains(text);
    }

    void clickText(String text) {
        // Takes the first visible TextView whose whole text matches, in depth-first order. It then
        // climbs to the nearest CompoundButton or view with a click listener, so tapping a label
        // inside a row clicks the row.
        View view = find(home.getWindow().getDecorView(), text);
        while (!(view instanceof CompoundButton) && !view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    private static View find(View view, String text) {
        // Invisible and gone subtrees are skipped entirely, so hidden copies of a text are never
        // matched.
        if (view.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares the full text, unlike the substring match in shows.
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The URL of the next screen the app starts outside itself (browser, store, mail). */
    String nextUrl() throws InterruptedException {
        // A one-slot array lets the polling lambda store the intent it found.
        Intent[] next = new Intent[1];
        AppScreens.waitUntil("an outside screen", () ->
                (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0].getDataString();
    }

    /**
     * Waits for the substring to appear first, because the click that follows needs the exact text
     * to be present already.
     */
    void tap(String text) throws InterruptedException {
        AppScreens.waitUntil(text, () -> shows(text));
        clickText(text);
    }

    /**
     * copyFromRealm detaches the result, so it stays readable after try-with-resources closes the
     * Realm. Returns null when no row has the id.
     */
    static <T extends io.realm.RealmModel> T stored(Class<T> type, long id) {
        try (Realm realm = Realm.getDefaultInstance()) {
            T found = realm.where(type).equalTo("id", id).findFirst();
            return found != null ? realm.copyFromRealm(found) : null;
        }
    }

    /**
     * Wraps the IOException in an unchecked exception, so lambdas and helpers can call this
     * without declaring it.
     */
    static BackendStore backend() {
        try {
            return BackendServer.startDefault().store();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void theLandingShowsTheEventsComponents() throws Exception {
        openLanding();
        // The home activity records 100 as the event the user is inside.
        assertEquals(100L, home.getInsideEventId());
        assertTrue(shows("Harbour Tech Summit"));
        assertTrue(shows("Agenda") && shows("Exhibitors") && shows("Live"));
    }

    /**
     * The title keeps the toolbar to itself (beside "Leave the event" it was cut to a few letters;
     * text is measured as drawn only with the native graphics, which the other tests do not use).
     */
    @Test
    public void theEventsTitleHasTheToolbarToItself() throws Exception {
        openLanding();
        // The title's TextView must sit directly in a Toolbar that does not contain the exit
        // button. The exit button must still be visible elsewhere on screen.
        ViewGroup toolbar = (ViewGroup) find(home.getWindow().getDecorView(), "Harbour Tech Summit").getParent();
        assertTrue(toolbar instanceof Toolbar && toolbar.findViewById(R.id.button_exit_event) == null);
        assertTrue(visible(R.id.button_exit_event));
    }

    @Test
    public void followUsListsTheAccountsAndATapOpensTheLink() throws Exception {
        openLanding();
        tap("Follow us");
        // The account entry shows its URL, and tapping it must start an outside screen with
        // exactly that URL.
        tap("https://example.com/harbour");
        assertEquals("https://example.com/harbour", nextUrl());
    }

    @Test
    public void theBackArrowOfAComponentReturnsToTheLanding() throws Exception {
        openLanding();
        tap("Follow us");
        AppScreens.waitUntil("the accounts", () -> shows("https://example.com/harbour"));
        // Finds the follow-us screen's toolbar and clicks its navigation button.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FollowUsToolbarFragment) backArrow(fragment.getView()).performClick();
        }
        AppScreens.waitUntil("the landing again", () -> !shows("https://example.com/harbour") && shows("Follow us"));
        // The activity must stay open: the back arrow closes only the component screen.
        assertFalse(home.isFinishing());
    }

    /**
     * Depth-first search for the first ImageButton whose direct parent is a Toolbar, which is how
     * a toolbar's navigation button sits. Returns null for a null view or when no such button
     * exists.
     */
    static View backArrow(View view) {
        if (view instanceof ImageButton && view.getParent() instanceof Toolbar) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = backArrow(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void theOverviewTileShowsTheEventsDescription() throws Exception {
        openLanding();
        tap("Overview");
        AppScreens.waitUntil("the description", () -> shows("Two days of talks by the harbour."));
        // The description must appear as plain text, with no raw HTML tags.
        assertFalse(shows("<p>"));
    }

    @Test
    public void theAnnouncementsTileListsThemAndALinkOpens() throws Exception {
        openLanding();
        tap("Announcements");
        // Tapping the announcement must open its own link.
        tap("Badge desk moved");
        assertEquals("https://example.com/desk", nextUrl());
    }

    @Test
    public void theWallTileShowsThePostsWithTheirCommentsAndTracksThemViewedAndTapped() throws Exception {
        openLanding();
        tap("Wall");
        // The post's counts line reads "1 likes · 1 comments" for one like and one comment.
        AppScreens.waitUntil("the post with its comment", () -> shows("Great first day!") && shows("See you tomorrow")
                && shows("1 likes · 1 comments") && shows("Ben Carter"));
        // Quoting the name makes the match hit the whole event name as it appears in the queue's
        // JSON, not a longer name that contains it.
        AppScreens.waitUntil("the post viewed", () -> SettingsTest.analyticsQueue().contains("\"Post Viewed\""));
        tap("Great first day!");
        AppScreens.waitUntil("the post's detail", () -> shows(home.getString(R.string.post_detail_title)));
        AppScreens.waitUntil("the post tapped", () -> SettingsTest.analyticsQueue().contains("\"Post Clicked\""));
    }

    /**
     * With the wall open and a post's detail over it, a new post, a new comment and a like that the
     * realtime database marks show without the wall being opened again.
     */
    @Test
    public void theOpenWallAndPostDetailFollowRealtimeChanges() throws Exception {
        openLanding();
        tap("Wall");
        tap("Great first day!");
        AppScreens.waitUntil("the post's detail", () -> shows(home.getString(R.string.post_detail_title)));
        // The post and comment are added only after the detail is open, so the updates must reach
        // screens that are already showing.
        BackendStore store = backend();
        JsonObject post = store.add("posts", attributes("component_id", 206L, "text", "Boat tour at six", "created_at", 1893492000L),
                "event_id", 100L, "component_id", 206L);
        JsonObject comment = store.add("comments", attributes("post_id", 900L, "text", "Count me in", "created_at", 1893492000L), "event_id", 100L);
        // This is the stored post's own comments array, so adding an identifier to it links the
        // new comment to post 900 in the backend.
        JsonArray comments = store.get("posts", 900L).getAsJsonObject("relationships").getAsJsonObject("comments").getAsJsonArray("data");
        try {
            markChange("v4/event_dependent/100/post", BackendStore.id(post), 206L);
            AppScreens.waitUntil("the new post", () -> shows("Boat tour at six"));
            // The comment is linked and the count raised before its change is marked, so a
            // download triggered by the mark sees both.
            comments.add(BackendStore.identifier(comment));
            BackendStore.put(BackendStore.attributes(store.get("posts", 900L)), "comment_count", 2);
            markChange("v4/event_dependent/100/comment", BackendStore.id(comment), 206L);
            AppScreens.waitUntil("the new comment", () -> postDetail().contains("Count me in"));
            // The backend's post is not edited for the like. Only this marked change carries
            // like_count 2.
            markChange("v4/event_dependent/100/post_like", 900L, 206L, "like_count", 2);
            AppScreens.waitUntil("the like", () -> postDetail().contains("2 likes · 2 comments"));
        } finally {
            store.remove("posts", post);
            store.remove("comments", comment);
            comments.remove(BackendStore.identifier(comment));
            BackendStore.put(BackendStore.attributes(store.get("posts", 900L)), "comment_count", 1);
        }
    }

    /**
     * Two posts marked while the user is out of the event wait for the post listener's first read
     * when she enters again: the wall is fetched again and keeps its component.
     */
    @Test
    public void postsMarkedWhileOutAreFetchedOnEnteringAndTheWallStays() throws Exception {
        openLanding();
        // Leaves through the presenter, not the exit button, so no review dialog takes part.
        landing().presenter.exitEvent(100L);
        AppScreens.waitUntil("the events home", () -> visible(R.id.btnAccessCode));
        BackendStore store = backend();
        JsonObject first = store.add("posts", attributes("component_id", 206L, "text", "Boat tour at six", "created_at", 1893492000L),
                "event_id", 100L, "component_id", 206L);
        JsonObject second = store.add("posts", attributes("component_id", 206L, "text", "Dinner by the pier", "created_at", 1893493000L),
                "event_id", 100L, "component_id", 206L);
        try {
            // Taken before both marks with the same offset. Both marks are stamped at or after
            // this value, so a board timestamp at or past it shows that the first read covered
            // them.
            long marked = ChatHelper.getNowForChat() + 5;
            markChange("v4/event_dependent/100/post", BackendStore.id(first), 206L);
            markChange("v4/event_dependent/100/post", BackendStore.id(second), 206L);
            openLanding();
            AppScreens.waitUntil("the first read handled", () -> {
                try (Realm realm = Realm.getDefaultInstance()) {
                    for (UserBoard board : realm.where(UserBoard.class).findAll()) {
                        // The post board is found by the end of its id. Its timestamp shows how
                        // far the post listener has read.
                        if (board.getId().endsWith("/v4/event_dependent/100/post")) return board.getTimestamp() >= marked;
                    }
                    return false;
                }
            });
            // Component 206, the wall's, must still be stored after entering again.
            assertNotNull(stored(Component.class, 206L));
            tap("Wall");
            AppScreens.waitUntil("every post", () -> shows("Great first day!") && shows("Boat tour at six") && shows("Dinner by the pier"));
            for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof WallToolbarFragment) {
                    // The wall toolbar is reached through its back arrow's parent. Its title must
                    // still read "Wall".
                    assertEquals("Wall", String.valueOf(((Toolbar) backArrow(fragment.getView()).getParent()).getTitle()));
                }
            }
        } finally {
            store.remove("posts", first);
            store.remove("posts", second);
        }
    }

    /** The counts and comments that the open post's detail shows. */
    String postDetail() {
        // Climbs two parents from the detail's title text to the view holding the counts and
        // comments. The detail must be open, or find returns null.
        View detail = (View) find(home.getWindow().getDecorView(), home.getString(R.string.post_detail_title)).getParent().getParent();
        // Joins the counts and the comment text with a newline, so one contains check can look at
        // either.
        return ((android.widget.TextView) detail.findViewById(R.id.text_post_counts)).getText() + "\n"
                + ((android.widget.TextView) detail.findViewById(R.id.text_post_comments)).getText();
    }

    @Test
    public void theWebItemOpensItsPage() throws Exception {
        openLanding();
        tap("Website");
        // The web item's page URL must be the one started outside the app.
        assertEquals("https://example.com/", nextUrl());
    }

    /**
     * A web item, a tile, an item of its list, the item's detail, its attachment and its link to a
     * session reach the analytics client's queue.
     */
    @Test
    public void theActionsTakenOnTheLandingAreTracked() throws Exception {
        openLanding();
        tap("Website");
        assertEquals("https://example.com/", nextUrl());
        tap("Exhibitors");
        tap("Carter & Co");
        // Waits for two linked entries. The second is the guide, which leaves the app; the first
        // is the session, which opens its detail.
        AppScreens.waitUntil("the linked session and guide", () -> ((ViewGroup) home.findViewById(R.id.layout_linked)).getChildCount() == 2);
        ((ViewGroup) home.findViewById(R.id.layout_linked)).getChildAt(1).performClick();
        assertEquals("https://example.com/guide", nextUrl());
        ((ViewGroup) home.findViewById(R.id.layout_linked)).getChildAt(0).performClick();
        AppScreens.waitUntil("the session's detail", () -> home.findViewById(R.id.edit_session_note) != null);
        // Each event name must appear, in quotes, in the analytics queue. The component name must
        // also show up as "Exhibitors".
        for (String event : new String[]{"Web Item Viewed", "Feature Clicked", "Item Clicked", "Item Viewed", "Item Content Viewed",
                "Attachment Clicked", "Internal Link Clicked"}) {
            AppScreens.waitUntil(event, () -> SettingsTest.analyticsQueue().contains("\"" + event + "\""));
        }
        assertTrue(SettingsTest.analyticsQueue().contains("\"component_name\":\"Exhibitors\""));
    }

    @Test
    public void theItemListFiltersByTextAndFavourites() throws Exception {
        openLanding();
        tap("Exhibitors");
        AppScreens.waitUntil("the items", () -> shows("Carter & Co") && shows("Summit Events"));
        ((EditText) home.findViewById(R.id.edit_search_items)).setText("booth 7");
        AppScreens.waitUntil("the match", () -> shows("Summit Events") && !shows("Carter & Co"));
        ((EditText) home.findViewById(R.id.edit_search_items)).setText("");
        ((CheckBox) home.findViewById(R.id.check_favorite)).setChecked(true);
        AppScreens.waitUntil("the favourites alone", () -> !shows("Summit Events") && !shows("Harbour guide"));
    }

    @Test
    public void aLinkItemOpensItsUrl() throws Exception {
        openLanding();
        tap("Exhibitors");
        tap("Harbour guide");
        assertEquals("https://example.com/guide", nextUrl());
    }

    @Test
    public void aOneItemListOpensStraightToItsItem() throws Exception {
        openLanding();
        // The sponsor list has one item, so opening it shows that item's detail with the bookmark
        // button.
        tap("Sponsor");
        AppScreens.waitUntil("the sponsor's detail", () -> visible(R.id.button_bookmark) && shows("Harbour Bank"));
    }

    @Test
    public void trackChipsNarrowTheListToTheirItems() throws Exception {
        openLanding();
        tap("Exhibitors");
        AppScreens.waitUntil("the items", () -> shows("Carter & Co") && shows("Summit Events"));
        tap("Design");
        // After the Design chip is tapped, Carter & Co, the item with that track, leaves the list
        // and Summit Events stays.
        AppScreens.waitUntil("the items without the track", () -> shows("Summit Events") && !shows("Carter & Co"));
        tap(home.getString(R.string.no_tracks));
        // The no-tracks chip empties the list, so its empty message shows.
        AppScreens.waitUntil("no items", () -> shows("There is no data in Exhibitors yet"));
    }

    /** Turning the device with an item's detail open recreates the screens without a crash. */
    @Test
    public void turningTheDeviceWithAnItemsDetailOpenKeepsTheApp() throws Exception {
        openLanding();
        tap("Exhibitors");
        tap("Carter & Co");
        AppScreens.waitUntil("the detail", () -> visible(R.id.button_bookmark));
        // recreate() destroys the current instance, so home is reassigned and later helpers read
        // the new one.
        org.robolectric.android.controller.ActivityController<HomeActivity> screen = AppScreens.controllerOf(home);
        screen.recreate();
        home = screen.get();
        AppScreens.waitUntil("the landing again", () -> landing() != null && shows("Follow us"));
    }

    @Test
    public void anItemIsBookmarkedNotedAndItsOwnerContacted() throws Exception {
        openLanding();
        tap("Exhibitors");
        tap("Carter & Co");
        AppScreens.waitUntil("the detail", () -> visible(R.id.button_bookmark));
        // The overview is HTML, shown as its text
        assertTrue(shows("Design studio.") && !shows("<p>"));
        home.findViewById(R.id.button_bookmark).performClick();
        // The bookmark is read back from Realm through the item's exchange record, polled until
        // that record exists and is set.
        AppScreens.waitUntil("the bookmark", () -> stored(Item.class, 500L).getItemExchange() != null
                && stored(Item.class, 500L).getItemExchange().isBookmark());
        AppScreens.waitUntil("the button", () -> shows(home.getString(R.string.item_bookmark_remove)));
        ((EditText) home.findViewById(R.id.edit_note)).setText("Ask about ports");
        home.findViewById(R.id.button_save_note).performClick();
        AppScreens.waitUntil("the note", () -> "Ask about ports".equals(stored(Item.class, 500L).getItemExchange().getNote()));
        // The count before the click gives the index of the new contact row in the backend's list.
        int contacts = backend().list("item_contacts").size();
        home.findViewById(R.id.button_contact).performClick();
        AppScreens.waitUntil("the message", () -> backend().list("item_contacts").size() == contacts + 1);
        // Ben, the exhibitor's owner, is whom the bookmark, the note and the message go to
        assertTrue(BackendStore.stringField(backend().list("item_contacts").get(contacts), "path").contains("owner_id=2"));
        assertEquals(2L, stored(Item.class, 500L).getOwnerId());
    }

    @Test
    public void aBookmarkMadeOnTheDetailShowsInTheOpenListsFavourites() throws Exception {
        openLanding();
        tap("Exhibitors");
        tap("Carter & Co");
        AppScreens.waitUntil("the detail", () -> visible(R.id.button_bookmark));
        // Another test of this run may have bookmarked it already: the tap turns it either way
        boolean bookmarked = shows(home.getString(R.string.item_bookmark_add));
        home.findViewById(R.id.button_bookmark).performClick();
        // Waits for the button's label to flip to the other state.
        AppScreens.waitUntil("the change", () -> shows(home.getString(bookmarked ? R.string.item_bookmark_remove : R.string.item_bookmark_add)));
        home.onBackPressed();
        AppScreens.waitUntil("the list", () -> !visible(R.id.button_bookmark) && visible(R.id.check_favorite));
        ((CheckBox) home.findViewById(R.id.check_favorite)).setChecked(true);
        // bookmarked is true when the add label showed, meaning the item was not yet a favourite;
        // after the tap it is one. Carter & Co must therefore appear in favourites exactly when
        // the flag is true.
        AppScreens.waitUntil("the favourites", () -> shows("Carter & Co") == bookmarked && !shows("Summit Events"));
    }

    @Test
    public void anUnknownLinkedSessionShowsNoOtherSession() throws Exception {
        openLanding();
        tap("Exhibitors");
        tap("Summit Events");
        // Summit Events links a known session, Harbour walk. The detail must list that one and no
        // other session such as the opening keynote.
        AppScreens.waitUntil("the known linked session", () -> shows("Harbour walk"));
        assertFalse(shows("Opening keynote"));
    }

    @Test
    public void anItemIsRatedFromItsDetailAndShowsMyRating() throws Exception {
        openLanding();
        tap("Exhibitors");
        tap("Carter & Co");
        tap(home.getString(R.string.rate_action));
        // The rating form is the next activity started by home, launched here so the test can
        // drive it.
        Activity rating = AppScreens.launch(AppScreens.nextStarted(home));
        AppScreens.waitUntil("the rating form", () -> rating.findViewById(R.id.rating_bar) != null);
        ((RatingBar) rating.findViewById(R.id.rating_bar)).setRating(3);
        rating.findViewById(R.id.text_submit).performClick();
        // The form must close, and the detail must show the submitted rating out of five.
        AppScreens.waitUntil("my rating", () -> rating.isFinishing() && shows("Your rating: 3 of 5"));
    }

    @Test
    public void anItemsChatOpensFromItsDetail() throws Exception {
        openLanding();
        tap("Exhibitors");
        tap("Carter & Co");
        AppScreens.waitUntil("the detail", () -> visible(R.id.button_item_chat));
        home.findViewById(R.id.button_item_chat).performClick();
        Intent chat = AppScreens.nextStarted(home);
        assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
        // The -1 default makes a missing extra fail the check instead of passing.
        assertEquals(500L, chat.getLongExtra("item_id", -1));
    }

    @Test
    public void leavingAfterAGoodRatingOpensTheStoreAndTheEventsHome() throws Exception {
        openLanding();
        // The review count before leaving, so exactly one new review is expected.
        int reviews = backend().list("reviews").size();
        home.findViewById(R.id.button_exit_event).performClick();
        AppScreens.waitUntil("the question", () -> shows(home.getString(R.string.event_landing_review_question)));
        // button1 is the dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertEquals("market://details?id=com.zalviren.carbon", nextUrl());
        AppScreens.waitUntil("the events home", () -> visible(R.id.btnAccessCode));
        assertEquals(reviews + 1, backend().list("reviews").size());
        // After leaving, the stored event is no longer marked as entered.
        assertFalse(stored(Event.class, 100L).isInside());
    }

    /** A review that could not be sent when the user left goes out, with its own time, when a landing opens next. */
    @Test
    public void aReviewLeftUnsentIsResentWithItsTimeWhenTheLandingOpens() throws Exception {
        // Puts the review manager's pending state in place before any landing opens. Opening one
        // must then send a review carrying exactly this time and feedback.
        CarbonReviewManager reviewManager = CarbonApp.getInstance().getAppComponent().carbonReviewManager();
        reviewManager.setEventId(100L);
        reviewManager.setWillBeSent(false, "Too slow");
        reviewManager.setSubmitTime(1893481000L);
        int reviews = backend().list("reviews").size();
        openLanding();
        AppScreens.waitUntil("the review", () -> backend().list("reviews").size() == reviews + 1);
        // The new review is at the old count's index. Its attributes hold a nested review object.
        JsonObject review = BackendStore.attributes(backend().list("reviews").get(reviews)).getAsJsonObject("review");
        assertEquals(1893481000L, review.get("submit_time").getAsLong());
        assertEquals("Too slow", review.get("feedback").getAsString());
        AppScreens.waitUntil("nothing pending", () -> !reviewManager.isWillBeSent());
    }

    @Test
    public void anAnnouncementBadgeBringsTheAnnouncementAgain() throws Exception {
        String title = retitleTheAnnouncement();
        // Marked before the landing opens, so the badge check made on entering finds it and
        // downloads the announcement again.
        markChange("event_dependent/100/badge/announcement/set/single_item", 700L, 203L);
        openLanding();
        AppScreens.waitUntil("the new title", () -> hasTitle(title));
    }

    @Test
    public void theBadgeCheckRunsAgainWhenAScreenOverTheLandingCloses() throws Exception {
        String first = retitleTheAnnouncement();
        markChange("event_dependent/100/badge/announcement/set/single_item", 700L, 203L);
        openLanding();
        AppScreens.waitUntil("the first check", () -> hasTitle(first));
        tap("Follow us");
        AppScreens.waitUntil("the accounts", () -> shows("https://example.com/harbour"));
        // The second title and its mark are set while the follow-us screen covers the landing,
        // with pauses around them. The first title must still be stored, showing that no check ran
        // meanwhile.
        pause(2000);
        String title = retitleTheAnnouncement();
        markChange("event_dependent/100/badge/announcement/set/single_item", 700L, 203L);
        pause(2000);
        assertTrue("nothing checks while the screen is over the landing", hasTitle(first));
        home.onBackPressed();
        // Closing the covering screen makes the landing check again, which picks up the second
        // title.
        AppScreens.waitUntil("the new title", () -> hasTitle(title));
    }

    /**
     * Waits by polling until the wall clock passes the target, using the same waiting helper as
     * every other step.
     */
    static void pause(long millis) throws InterruptedException {
        long until = System.currentTimeMillis() + millis;
        AppScreens.waitUntil("a while", () -> System.currentTimeMillis() > until);
    }

    /**
     * An item restricted, while inside, to badges: one the user holds (Speaker, 20) keeps it
     * shown; others alone (Sponsor, 21) take it away.
     */
    @Test
    public void aBadgeRestrictionKeepsWhatTheUsersBadgeMayShowAndRemovesTheRest() throws Exception {
        openLanding();
        // Two item changes: 500 restricted to badges 20 and 21, and 501 restricted to 21 alone.
        Map<String, Object> change = new HashMap<>();
        change.put("event_id", 100L);
        change.put("component_id", 205L);
        change.put("id", 500L);
        change.put("badge_ids", java.util.Arrays.asList(20L, 21L));
        change.put("last_updated_at", ChatHelper.getNowForChat() + 5);
        com.google.firebase.database.DatabaseReference items = FirebaseDatabase.getInstance()
                .getReference(home.getString(R.string.realtime_database_ref)).child("v4/event_dependent/100/item");
        // A copy is pushed because the same map is edited next for item 501.
        items.push().setValue(new HashMap<>(change));
        change.put("id", 501L);
        change.put("badge_ids", java.util.Collections.singletonList(21L));
        // Stamped one later than the first change.
        change.put("last_updated_at", ChatHelper.getNowForChat() + 6);
        items.push().setValue(change);
        // Item 501 must leave the local store, while item 500 stays.
        AppScreens.waitUntil("the item of the other badge gone", () -> stored(Item.class, 501L) == null);
        assertNotNull(stored(Item.class, 500L));
    }

    @Test
    public void aForcedHardRefreshReloadsTheEventAndKeepsItEntered() throws Exception {
        String title = retitleTheAnnouncement();
        // A hard-refresh mark for the event, with component 0. Entering must download the
        // announcement again and leave the event entered.
        markChange("event_dependent/100/hard_refresh/set/single_item", 100L, 0L);
        openLanding();
        AppScreens.waitUntil("the new title", () -> hasTitle(title));
        AppScreens.waitUntil("the event entered again", () -> stored(Event.class, 100L) != null && stored(Event.class, 100L).isInside());
    }

    @Test
    public void aChangeMarkedWhileInsideIsSyncedLive() throws Exception {
        openLanding();
        // Changes the page URL in the backend and marks it while inside. The local copy must
        // update without leaving the landing.
        BackendStore.put(BackendStore.attributes(backend().get("web_items", 720L)), "url", "https://example.com/live");
        markChange("event_dependent/100/web_item", 720L, 207L);
        try {
            AppScreens.waitUntil("the synced page", () -> "https://example.com/live".equals(stored(WebItem.class, 720L).getUrl()));
        } finally {
            // Puts the original URL back, which theWebItemOpensItsPage expects.
            BackendStore.put(BackendStore.attributes(backend().get("web_items", 720L)), "url", "https://example.com/");
        }
    }

    @Test
    public void refreshingDownloadsTheEventAgain() throws Exception {
        openLanding();
        String title = retitleTheAnnouncement();
        landing().presenter.refreshEventCompletely(100L);
        AppScreens.waitUntil("the new title", () -> hasTitle(title));
        AppScreens.waitUntil("the event entered again", () -> stored(Event.class, 100L) != null && stored(Event.class, 100L).isInside());
    }

    /** A refresh that fails offline leaves the landing following its event: renamed later, it shows the new name. */
    @Test
    public void afterAFailedRefreshTheLandingStillFollowsItsEvent() throws Exception {
        openLanding();
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager)
                home.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be restored after the offline refresh.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the app see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        landing().presenter.refreshEventCompletely(100L);
        // The refresh must fail and show the try-again message.
        AppScreens.waitUntil("the refresh failed", () -> shows(home.getString(R.string.please_try_again)));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Renamed only after the network is back. The landing must still follow the event and show
        // the new name once "event" is marked.
        BackendStore.put(BackendStore.attributes(backend().get("events", 100L)), "name", "Harbour Tech Summit Live");
        try {
            markChange("event", 100L, 0L);
            AppScreens.waitUntil("the new name", () -> shows("Harbour Tech Summit Live"));
        } finally {
            // Restores the event name that setup and other tests wait for.
            BackendStore.put(BackendStore.attributes(backend().get("events", 100L)), "name", "Harbour Tech Summit");
        }
    }

    /** The result of a job that runs without a screen of its own, through the app's interactor. */
    static <T> T result(io.reactivex.Single<T> job) throws InterruptedException {
        // One slot receives either the value or the error.
        Object[] out = new Object[1];
        job.subscribe(value -> out[0] = value, error -> out[0] = error);
        // Polls until the Single has emitted.
        AppScreens.waitUntil("the result", () -> out[0] != null);
        // An error fails the test as an AssertionError wrapping it. A value is cast to the
        // caller's type.
        if (out[0] instanceof Throwable) throw new AssertionError((Throwable) out[0]);
        @SuppressWarnings("unchecked") T value = (T) out[0];
        return value;
    }

    static EventInteractor events() {
        // Reached through the home controller component, so home must already be set up, as setup
        // ensures.
        return HomeActivity.getHomeControllerComponent().eventInteractor();
    }

    @Test
    public void theMapsTileShowsItsMapsWithTheirLocations() throws Exception {
        openLanding();
        tap("Venue map");
        // The map view must show both the map's name and its location, and record a map view in
        // analytics.
        AppScreens.waitUntil("the map and its location", () -> shows("Ground floor") && shows("Main hall"));
        AppScreens.waitUntil("the viewed map", () -> SettingsTest.analyticsQueue().contains("\"Map Viewed\""));
    }

    @Test
    public void aLocationOpensUnderItsMapAndListsItsSessions() throws Exception {
        openLanding();
        tap("Rooms");
        AppScreens.waitUntil("the location on its map", () -> shows("Ground floor") && shows("Main hall"));
        // Tapping the location must list its sessions.
        tap("Main hall");
        AppScreens.waitUntil("the region's sessions", () -> shows("Opening keynote") && shows("Closing panel"));
    }

    @Test
    public void theQrTileShowsTheUsersCodeAndSharesItsImage() throws Exception {
        openLanding();
        tap("Badge QR");
        // The QR code must be drawn before sharing.
        AppScreens.waitUntil("the code", () -> ((android.widget.ImageView) home.findViewById(R.id.image_qr)).getDrawable() != null);
        home.findViewById(R.id.button_share_qr).performClick();
        // The started intent wraps the send intent in EXTRA_INTENT, and that inner intent is the
        // one checked.
        Intent shared = AppScreens.nextStarted(home).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        android.net.Uri image = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.zalviren.carbon.files/shared/qr.png", image.toString());
        byte[] png = java.nio.file.Files.readAllBytes(new java.io.File(home.getCacheDir(), "shared/qr.png").toPath());
        // The shared file, encoded with Base64.DEFAULT, must equal the stored QR image string. So
        // the file holds exactly the stored image bytes.
        assertEquals(stored(QrItem.class, 750L).getQrImage(), android.util.Base64.encodeToString(png, android.util.Base64.DEFAULT));
        AppScreens.waitUntil("the tracked share", () -> SettingsTest.analyticsQueue().contains("\"QR Shared\""));
    }

    @Test
    public void theOverviewAnnouncementsAndWallPostsAreRead() throws Exception {
        // Calls the interactor directly, without opening the landing. Each call's result is waited
        // for through result.
        assertNotNull(result(events().getEventOverview(stored(Event.class, 100L))));
        assertEquals(700L, result(events().getAnnouncements(100L, 203L)).get(0).getId());
        // The first page of the wall's posts, requested with an empty string, holds only the one
        // seeded post.
        assertEquals(1, result(events().getPostList("", 100L, 206L)).getPaginatedData().size());
    }

    @Test
    public void offlineTheBadgeCheckIsSkipped() throws Exception {
        // A badge change is marked, then the network is removed before checking.
        markChange("event_dependent/100/badge/announcement/set/single_item", 700L, 203L);
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager)
                home.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Offline, the check returns false with no event, even though a change is pending.
        androidx.core.util.Pair<Boolean, Event> checked = result(events().checkBadgeUpdate(100L, null));
        assertFalse(checked.first);
        assertEquals(null, checked.second);
    }
}
