/*
 * Drives the live stream screens through a launched HomeActivity, a local backend started by
 * AppScreens, and writes to Firestore and the Firebase realtime database. Before each test,
 * enterTheSummit signs in, fetches the user and launches Home. It then joins and loads event 100,
 * opens that event's landing through the event bus and scrolls until the stream tiles are laid
 * out. Tests click tiles or tool buttons and poll with AppScreens.waitUntil for text located by
 * the recursive find helpers. Where a test changes a record in the shared store from
 * BackendServer.startDefault(), it puts the record back in a finally block so later tests still
 * see the sample data.
 */
package com.zalviren.carbon.view.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonObject;

import com.zalviren.carbon.AppScreens;
import com.zalviren.carbon.R;
import com.zalviren.carbon.view.event.groupchat.GroupChatActivity;
import com.zalviren.carbon.core.CarbonApp;
import com.zalviren.carbon.model.entity.Item;
import com.zalviren.carbon.model.event.OpenEventLandingInHomeActivityEvent;
import com.zalviren.carbon.provider.helper.QAHelper;
import com.zalviren.carbon.provider.manager.firestore.FirestoreInteractor;
import com.zalviren.carbon.provider.manager.realtimedatabase.RealTimeManager;
import com.zalviren.carbon.stub.backend.BackendServer;
import com.zalviren.carbon.stub.backend.BackendStore;
import com.zalviren.carbon.view.home.HomeActivity;
import com.zalviren.carbon.view.home.HomeScreensTest;
import com.zalviren.carbon.view.rating.RatingDetailActivity;
import com.drarerex.frame.view.base.BasePresenterImpl;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The live stream jobs as a signed-in user meets them in the sample's "Harbour Tech Summit":
 * the "Live" tile plays "Main stage" in the player (chat, Q&A and polls), "Stage two" opens
 * the detail of a stream that plays elsewhere.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamPlayerTest {

    private HomeActivity home;

    @Before
    public void enterTheSummit() throws Exception {
        AppScreens.startBackend();
        FirebaseAuth.getInstance().signInWithCustomToken("1");
        // getMyself is awaited here, so the backend's user is loaded before Home launches.
        CarbonApp.getInstance().getAppComponent().userInteractor().getMyself().blockingGet();
        home = (HomeActivity) AppScreens.launch(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        AppScreens.waitUntil("the featured event", () -> find(home, "Harbour Tech Summit") != null);
        // Join and load as the event overview's Join does, then enter the event the way it does.
        HomeScreensTest.joinAndLoadTheSummit();
        // Posting this event with id 100 makes Home open that event's landing, which is the same
        // step the overview's Enter takes.
        BasePresenterImpl.getEventBusManager().post(new OpenEventLandingInHomeActivityEvent(100L));
        AppScreens.waitUntil("the event landing", () -> find(home, "Overview") != null);
        // The tiles below the window are laid out once scrolled to.
        View tiles = (View) find(home, "Overview").getParent();
        // waitUntil repeats the lambda until it returns true. Each pass scrolls 400 px further,
        // until both tiles have been laid out.
        AppScreens.waitUntil("the live tiles", () -> {
            tiles.scrollBy(0, 400);
            return find(home, "Live") != null && find(home, "Stage two") != null;
        });
    }

    private static TextView find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static TextView find(View view, String text) {
        // A hidden view is skipped together with its whole subtree, so only text on screen
        // matches. The first match in depth-first child order is returned.
        if (!view.isShown()) return null;
        // contentEquals compares against any CharSequence, including spanned text, without calling
        // toString.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the text's view, or the nearest clickable view around it. */
    private static void click(Activity activity, String text) {
        View view = find(activity, text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }

    private AmazonPlayerActivity openMainStage() throws Exception {
        click(home, "Live");
        // nextStarted reads the intent Home started for the tile, and launch brings the player up
        // from that intent.
        Intent player = AppScreens.nextStarted(home);
        AmazonPlayerActivity activity = (AmazonPlayerActivity) AppScreens.launch(player);
        AppScreens.waitUntil("the player's title", () -> find(activity, "Main stage") != null);
        return activity;
    }

    @Test
    public void theLiveTileOpensThePlayerWithItsToolsAndViewerCount() throws Exception {
        AmazonPlayerActivity player = openMainStage();
        // The viewer count arrives after the player opens, so it is polled for instead of being
        // read once.
        AppScreens.waitUntil("the viewer count", () -> find(player, "1 watching") != null);
        assertTrue(player.findViewById(R.id.frame_q_and_a).isShown());
        assertTrue(player.findViewById(R.id.frame_polling).isShown());
    }

    @Test
    public void theCustomTabOpensItsPage() throws Exception {
        AmazonPlayerActivity player = openMainStage();
        AppScreens.waitUntil("the custom tab", () -> find(player, "Slides") != null);
        click(player, "Slides");
        // The tab's page opens through an intent whose data string is the tab's URL.
        assertEquals("https://example.com/slides", AppScreens.nextStarted(player).getDataString());
    }

    @Test
    public void aChatMessageShowsTheChatBadgeAndTheChatPageShowsIt() throws Exception {
        AmazonPlayerActivity player = openMainStage();
        AppScreens.waitUntil("the tools", () -> player.findViewById(R.id.text_button_chat).isShown());
        FirestoreInteractor firestore = CarbonApp.getInstance().getAppComponent().firestoreInteractor();
        // Resolves the group chat of event 100 and stream 760, the same chat the player shows.
        String chatId = firestore.getGroupChatId(100L, null, 760L, null, null).blockingGet();
        Thread.sleep(1100); // messages count in seconds; this one comes a second after the player opened
        // The creation time is given in seconds. The empty subscribe starts the write; its result
        // is not needed.
        firestore.createGroupChatMessage(chatId, "The sound is great", 100L, 601L, System.currentTimeMillis() / 1000, null)
                .subscribe(message -> { });
        // The badge appears while the chat page is closed. Opening the page clears it, which the
        // last assert checks.
        AppScreens.waitUntil("the chat badge", () -> player.findViewById(R.id.view_notification_chat).isShown());
        player.findViewById(R.id.text_button_chat).performClick();
        AppScreens.waitUntil("the message", () -> find(player, "The sound is great") != null);
        assertFalse(player.findViewById(R.id.view_notification_chat).isShown());
    }

    /**
     * Opens Main stage, waits for the given tool button to be shown, then clicks it, and returns
     * the player.
     */
    private AmazonPlayerActivity openPage(int button) throws Exception {
        AmazonPlayerActivity player = openMainStage();
        AppScreens.waitUntil("the tools", () -> player.findViewById(button).isShown());
        player.findViewById(button).performClick();
        return player;
    }

    @Test
    public void aQAChangeShowsTheBadgeAndTheQAPageListsTheQuestions() throws Exception {
        AmazonPlayerActivity player = openMainStage();
        AppScreens.waitUntil("the tools", () -> player.findViewById(R.id.text_button_q_and_a).isShown());
        // The Q&A node of component 211, event 100 and stream 760, which is the list the open
        // player watches.
        DatabaseReference qa = QAHelper.getQaListDatabaseReference(new RealTimeManager().getDatabaseReference(), 211, 100, null, 760L);
        // Writing child 812 changes the watched node, and that change is what raises the badge.
        qa.child("812").setValue(1893481800L);
        AppScreens.waitUntil("the Q&A badge", () -> player.findViewById(R.id.view_notification_q_and_a).isShown());
        player.findViewById(R.id.text_button_q_and_a).performClick();
        AppScreens.waitUntil("the questions", () -> find(player, "Where is the lounge?") != null);
        assertNotNull(find(player, "Cleo Diaz"));
        assertNotNull(find(player, "Anonymous"));
        assertNotNull(find(player, "Is there a recording?"));
        assertFalse(player.findViewById(R.id.view_notification_q_and_a).isShown());
        // Back closes the Q&A page inside the player; the questions disappearing from the screen
        // shows that.
        player.onBackPressed();
        AppScreens.waitUntil("the page closed", () -> find(player, "Where is the lounge?") == null);
    }

    @Test
    public void aQuestionAskedAnonymouslyWaitsForApprovalWithoutAName() throws Exception {
        AmazonPlayerActivity player = openPage(R.id.text_button_q_and_a);
        AppScreens.waitUntil("the Q&A page", () -> find(player, "Where is the lounge?") != null);
        // An empty send is refused with qa_empty_question and nothing is posted, which the count
        // of one question further down confirms.
        player.findViewById(R.id.button_qa_send).performClick();
        AppScreens.waitUntil("the refusal", () -> find(player, player.getString(R.string.qa_empty_question)) != null);
        ((EditText) player.findViewById(R.id.edit_qa_question)).setText("Are the slides online?");
        ((CompoundButton) player.findViewById(R.id.check_qa_anonymous)).setChecked(true);
        player.findViewById(R.id.button_qa_send).performClick();
        AppScreens.waitUntil("the waiting question", () -> find(player, player.getString(R.string.qa_waiting_title)) != null
                && find(player, "Are the slides online?") != null);
        assertEquals(player.getString(R.string.qa_question_sent), ShadowToast.getTextOfLatestToast());
        // first returns the first stored question whose attributes match the predicate.
        JsonObject asked = BackendServer.startDefault().store().first("questions",
                q -> "Are the slides online?".equals(q.getAsJsonObject("attributes").get("text").getAsString()));
        assertTrue(asked.getAsJsonObject("attributes").get("is_anonymous").getAsBoolean());
        // The empty one was not sent.
        assertEquals(1, BackendServer.startDefault().store().find("questions", q -> q.get("user_id").getAsLong() == 1).size());
    }

    @Test
    public void aVoteShowsEachOptionsShareOfTheVotes() throws Exception {
        AmazonPlayerActivity player = openPage(R.id.text_button_polling);
        AppScreens.waitUntil("the poll", () -> find(player, "Keynote") != null);
        assertNotNull(find(player, "Best talk so far?"));
        click(player, "Keynote");
        // Each option reads name, share and count, and the check mark marks the user's own vote.
        // With one vote the chosen option shows 100% (1) and the other shows 0% (0).
        AppScreens.waitUntil("the results", () -> find(player, "✓ Keynote: 100% (1)") != null);
        assertNotNull(find(player, "Panel: 0% (0)"));
        // Clicking the other option moves the single vote instead of adding a second one, so the
        // figures swap.
        click(player, "Panel: 0% (0)");
        AppScreens.waitUntil("the changed vote", () -> find(player, "✓ Panel: 100% (1)") != null);
        assertNotNull(find(player, "Keynote: 0% (0)"));
    }

    @Test
    public void aStreamComponentThatEnablesChatOpensItsChatFromTheDetail() throws Exception {
        // Stage two plays elsewhere, so its tile opens a detail inside Home instead of starting
        // the player.
        click(home, "Stage two");
        AppScreens.waitUntil("the chat button", () -> home.findViewById(R.id.button_live_stream_chat) != null
                && home.findViewById(R.id.button_live_stream_chat).isShown());
        home.findViewById(R.id.button_live_stream_chat).performClick();
        Intent chat = AppScreens.nextStarted(home);
        assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat opens with component 212 and stream 761. The -1 defaults make a missing extra
        // fail the comparison.
        assertEquals(Arrays.asList(212L, 761L), Arrays.asList(chat.getLongExtra("component_id", -1), chat.getLongExtra("live_stream_id", -1)));
    }

    @Test
    public void aStreamPlayedElsewhereShowsItsDetailAndClosesWhenItsComponentIsHidden() throws Exception {
        click(home, "Stage two");
        AppScreens.waitUntil("the stream's detail", () -> find(home, "Side stage") != null);
        // No activity was started, so the detail is shown inside Home itself.
        assertNull(shadowOf(home).peekNextStartedActivity());
        // The planner hides the component and tells its users, as the realtime node carries it.
        JsonObject stageTwo = BackendStore.attributes(BackendServer.startDefault().store().get("components", 212L));
        JsonObject hidden = new JsonObject();
        hidden.addProperty("is_hidden", true);
        stageTwo.add("settings", hidden);
        try {
            Map<String, Object> change = new HashMap<>();
            change.put("id", 212L);
            change.put("event_id", 100L);
            change.put("component_id", 212L);
            change.put("is_notify_user", true);
            change.put("last_updated_at", System.currentTimeMillis() / 1000);
            // push adds the change under a new child key, the way a realtime component notice
            // arrives.
            FirebaseDatabase.getInstance().getReference(home.getString(R.string.realtime_database_ref))
                    .child("event_dependent/100/notify_user/component").push().setValue(change);
            AppScreens.waitUntil("the notice", () ->
                    home.getString(R.string.amazon_player_has_been_disabled).equals(ShadowToast.getTextOfLatestToast()));
            AppScreens.waitUntil("the detail closed", () -> find(home, "Side stage") == null);
            // Only the detail closes; Home itself keeps running.
            assertFalse(home.isFinishing());
        } finally {
            stageTwo.remove("settings");
        }
    }

    /** The backend's mark that a stream of the component changed, as the realtime node carries it. */
    private void markLiveStreamChange(long secondsAhead) {
        Map<String, Object> change = new HashMap<>();
        change.put("id", 761L);
        change.put("event_id", 100L);
        change.put("component_id", 212L);
        // The mark's last_updated_at is secondsAhead after now. The two calls below pass 5 and 6,
        // so the second mark is later than the first.
        change.put("last_updated_at", System.currentTimeMillis() / 1000 + secondsAhead);
        FirebaseDatabase.getInstance().getReference(home.getString(R.string.realtime_database_ref))
                .child("event_dependent/100/live_stream").push().setValue(change);
    }

    @Test
    public void aChangedStreamShowsInItsOpenDetailAndAGoneOneClosesIt() throws Exception {
        click(home, "Stage two");
        AppScreens.waitUntil("the stream's detail", () -> find(home, "Side stage") != null);
        JsonObject sideStage = BackendServer.startDefault().store().get("live_streams", 761L);
        // Renames the stored stream in place; the finally block restores its name.
        BackendStore.put(BackendStore.attributes(sideStage), "name", "Side stage, moved");
        try {
            markLiveStreamChange(5);
            AppScreens.waitUntil("the new stream", () -> find(home, "Side stage, moved") != null);
            // With the stream removed, the next mark finds it gone, and the detail closes with the
            // disabled notice.
            BackendServer.startDefault().store().remove("live_streams", sideStage);
            markLiveStreamChange(6);
            AppScreens.waitUntil("the notice", () ->
                    home.getString(R.string.amazon_player_has_been_disabled).equals(ShadowToast.getTextOfLatestToast()));
            AppScreens.waitUntil("the detail closed", () -> find(home, "Side stage, moved") == null);
        } finally {
            BackendStore.put(BackendStore.attributes(sideStage), "name", "Side stage");
            // The stream is added back only if it is missing, so the store is restored however far
            // the test got before failing.
            if (BackendServer.startDefault().store().get("live_streams", 761L) == null)
                BackendServer.startDefault().store().list("live_streams").add(sideStage);
        }
    }

    @Test
    public void aSessionRatingNeedsAStarAndIsSentAnonymously() throws Exception {
        // The builder starts the rating screen from Home, and nextStarted and launch bring that
        // screen up.
        new RatingDetailActivity.Builder().sessionId(400L).start(home);
        Activity rating = AppScreens.launch(AppScreens.nextStarted(home));
        AppScreens.waitUntil("the rating form", () -> rating.findViewById(R.id.rating_bar) != null);
        // The session's rating form offers the anonymous switch; the item rating below does not.
        assertTrue(rating.findViewById(R.id.linear_rate_anonymously).isShown());
        rating.findViewById(R.id.text_submit).performClick();
        // Submitting with no stars is refused with rate_min_error.
        AppScreens.waitUntil("the refusal", () -> find(rating, rating.getString(R.string.rate_min_error)) != null);
        ((RatingBar) rating.findViewById(R.id.rating_bar)).setRating(4);
        ((CompoundButton) rating.findViewById(R.id.switch_rate_anonymously)).setChecked(true);
        rating.findViewById(R.id.text_submit).performClick();
        AppScreens.waitUntil("the thanks", () ->
                rating.getString(R.string.rate_success_message).equals(ShadowToast.getTextOfLatestToast()));
        // e -> true takes the first stored session exchange, which is expected to be the one just
        // sent.
        JsonObject exchange = BackendServer.startDefault().store().first("session_exchanges", e -> true);
        assertEquals(4, exchange.getAsJsonObject("attributes").get("rating").getAsInt());
        assertTrue(exchange.getAsJsonObject("attributes").get("is_rating_anonymous").getAsBoolean());
    }

    @Test
    public void anItemRatingIsStoredOnTheItem() throws Exception {
        new RatingDetailActivity.Builder().itemId(500L).start(home);
        Activity rating = AppScreens.launch(AppScreens.nextStarted(home));
        AppScreens.waitUntil("the rating form", () -> rating.findViewById(R.id.rating_bar) != null);
        // The exhibitors' component does not allow anonymous ratings.
        assertFalse(rating.findViewById(R.id.linear_rate_anonymously).isShown());
        ((RatingBar) rating.findViewById(R.id.rating_bar)).setRating(5);
        rating.findViewById(R.id.text_submit).performClick();
        AppScreens.waitUntil("the thanks", () ->
                rating.getString(R.string.rate_success_message).equals(ShadowToast.getTextOfLatestToast()));
        try (Realm realm = Realm.getDefaultInstance()) {
            // Read back from Realm, so the rating was stored locally on the item's exchange.
            assertEquals(5, realm.where(Item.class).equalTo("id", 500L).findFirst().getItemExchange().getRating());
        }
    }
}
