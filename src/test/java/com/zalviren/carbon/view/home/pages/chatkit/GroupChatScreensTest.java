/*
 * Drives the event group chat screen and the chat over the stream player for event 100, as
 * signed-in user 1, whose attendee id there is 600. Setup starts the backend, signs in, builds
 * Home through Robolectric.buildActivity so the controller can take it down after each test, and
 * loads event 100 on the io scheduler. All of the event's chat messages are read from one
 * collection, group_chats/100/messages, and told apart by chat_id, which puts a session id in its
 * second part and a stream id in its third. Screens are launched from the intents their builders
 * start on Home.
 */
package com.zalviren.carbon.view.home.pages.chatkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zalviren.carbon.AppScreens;
import com.zalviren.carbon.R;
import com.zalviren.carbon.provider.helper.AttendeeHelper;
import com.zalviren.carbon.core.CarbonApp;
import com.zalviren.carbon.dagger.core.AppComponent;
import com.zalviren.carbon.stub.backend.BackendServer;
import com.zalviren.carbon.stub.backend.BackendStore;
import com.zalviren.carbon.view.amazon.AmazonPlayerActivity;
import com.zalviren.carbon.view.amazon.AmazonPlayerActivityPresenterImpl;
import com.zalviren.carbon.view.event.groupchat.GroupChatActivity;
import com.zalviren.carbon.view.home.HomeActivity;
import com.stfalcon.chatkit.messages.CountedMessageInput;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import io.reactivex.schedulers.Schedulers;

/**
 * The group chats of the Harbour Tech Summit (event 100), where Ada is attendee 600 and Ben
 * attendee 601 and Dora, who has no account (a ghost), attendee 603: a session's on its own screen, a
 * stream's over its player.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatScreensTest {

    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void enterTheSummit() throws Exception {
        AppScreens.startBackend();
        FirebaseAuth.getInstance().signInWithCustomToken("uid-ada");
        AppComponent app = CarbonApp.getInstance().getAppComponent();
        boolean[] signedIn = {false};
        app.firebaseAuthInteractor().updateAccessToken(false).andThen(app.userInteractor().getMyself())
                .subscribe(user -> signedIn[0] = true);
        AppScreens.waitUntil("the session", () -> signedIn[0]);
        // setup() runs Home through create, start and resume; the controller is kept for
        // closeHome.
        controller = Robolectric.buildActivity(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)).setup();
        home = controller.get();
        // the summit Ada attends, loaded as entering it loads it
        ChatTestSupport.await(HomeActivity.getHomeControllerComponent().eventInteractor().loadEventCompletely(100L)
                .subscribeOn(Schedulers.io()));
    }

    /** Home goes, so its screens stop listening to the app's events. */
    @After
    public void closeHome() {
        // Pause, stop and destroy, in the order Android calls them.
        controller.pause().stop().destroy();
    }

    private static List<DocumentSnapshot> messages() {
        // Ordered by created_at, so index 0 is the earliest message of any of the event's chats.
        return FirebaseFirestore.getInstance().collection("group_chats").document("100").collection("messages")
                .orderBy("created_at").get().getResult().getDocuments();
    }

    /** Types the text into the chat's input and sends it; the input empties once it is sent. */
    private static void send(Activity screen, String text) throws InterruptedException {
        // R.id.message is the chat input on both the group chat screen and the player.
        CountedMessageInput input = screen.findViewById(R.id.message);
        input.getInputEditText().setText(text);
        input.getChildAt(2).performClick();
        // Sent means shown on that screen with the input emptied.
        AppScreens.waitUntil("the sent message", () -> AppScreens.describe(screen).contains(text)
                && input.getInputEditText().length() == 0);
    }

    @Test
    public void aSessionsChatShowsMessagesLiveAndSendsAsTheUsersAttendee() throws Exception {
        // Component 201 with session 400 opens that session's chat; nextStarted picks up the
        // intent the builder started on Home.
        new GroupChatActivity.Builder().componentId(201L).sessionId(400L).start(home);
        Activity chat = AppScreens.launch(AppScreens.nextStarted(home));
        // created_at is in seconds, so the window is taken in seconds too.
        long before = System.currentTimeMillis() / 1000;
        send(chat, "Hello everyone");
        DocumentSnapshot sent = messages().get(0);
        // Event 100 in the first part and session 400 in the second.
        assertEquals("100_400___", sent.getString("chat_id"));
        // Sent as the user's attendee for this event, not as user 1.
        assertEquals(600L, (long) sent.getLong("attendee_id"));
        // stamped with the time of sending (the server's, here the machine's clock)
        long createdAt = sent.getLong("created_at");
        // Within a second either side of the send, to allow for whole-second rounding.
        assertTrue(createdAt >= before - 1 && createdAt <= System.currentTimeMillis() / 1000 + 1);

        // Ben writes from his phone; the open chat shows it
        ChatTestSupport.await(CarbonApp.getInstance().getAppComponent().firestoreInteractor()
                .createGroupChatMessage("100_400___", "Welcome Ada", 100L, 601L, createdAt + 1, null));
        // The open chat shows it without being reopened.
        AppScreens.waitUntil("Ben's message", () -> AppScreens.describe(chat).contains("Welcome Ada"));
        // another session's chat stays apart
        new GroupChatActivity.Builder().componentId(201L).sessionId(401L).start(home);
        Activity other = AppScreens.launch(AppScreens.nextStarted(home));
        // Waiting for the other chat's list first keeps the absence check below from passing
        // before anything has loaded.
        AppScreens.waitUntil("the other chat", () -> other.findViewById(R.id.recyclerGroupChat).isShown());
        // Session 401 gives another chat_id, so the message for session 400 does not show there.
        assertTrue(!AppScreens.describe(other).contains("Welcome Ada"));
    }

    @Test
    public void aGhostAttendeeTappedInTheChatIsSentTheTypedMessage() throws Exception {
        // Ada's phone does not know Dora: her name and card are fetched
        assertNull(AttendeeHelper.getAttendee(603L));
        // Attendee 603's message is written before the chat opens, so it is among the first
        // loaded.
        ChatTestSupport.await(CarbonApp.getInstance().getAppComponent().firestoreInteractor()
                .createGroupChatMessage("100_400___", "Hi from Dora", 100L, 603L, System.currentTimeMillis() / 1000, null));
        new GroupChatActivity.Builder().componentId(201L).sessionId(400L).start(home);
        Activity chat = AppScreens.launch(AppScreens.nextStarted(home));
        // The full name appears only once the attendee unknown to the phone has been fetched.
        AppScreens.waitUntil("Dora's message", () -> AppScreens.describe(chat).contains("Dora Finch"));
        ((RecyclerView) chat.findViewById(R.id.recyclerGroupChat)).getChildAt(0).performClick();
        DialogFragment[] card = new DialogFragment[1];
        // The array lets the lambda keep the fragment it found; waiting for its view means the
        // card has laid out.
        AppScreens.waitUntil("Dora's card", () -> (card[0] = (DialogFragment) ((FragmentActivity) chat)
                .getSupportFragmentManager().findFragmentByTag("UserDialogFragment")) != null && card[0].getView() != null);
        // The card's submit button opens a prompt for a message to the attendee.
        card[0].requireView().findViewById(R.id.btnSubmit).performClick();
        AppScreens.waitUntil("the message prompt", () -> AppScreens.describe(chat).contains("Contact Dora"));
        // The prompt is the latest dialog; the first child of its custom view is the text field.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) prompt.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("Please sign up before Friday");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The item_contact_success string shows once the backend has taken the note.
        AppScreens.waitUntil("the sent note", () -> AppScreens.describe(chat).contains(chat.getString(R.string.item_contact_success)));
        BackendStore store = BackendServer.startDefault().store();
        // The store holds an attendee_contacts record with the typed text, sent for attendee 603.
        assertTrue(store.first("attendee_contacts", c -> "Please sign up before Friday".equals(BackendStore.stringField(c, "message"))
                && BackendStore.stringField(c, "path").contains("attendee_id=603")) != null);
    }

    @Test
    public void thePlayersChatOpensOverTheStreamAndSendsToTheStreamsChat() throws Exception {
        // Live stream 760, not a recording.
        new AmazonPlayerActivity.Builder().streamCaller(AmazonPlayerActivityPresenterImpl.STREAM_CALLER_LIVE_STREAM)
                .streamId(760L).isRecording(false).start(home);
        Activity player = AppScreens.launch(AppScreens.nextStarted(home));
        // The chat button shows only once the player screen is ready.
        AppScreens.waitUntil("the chat button", () -> player.findViewById(R.id.text_button_chat).isShown());
        player.findViewById(R.id.text_button_chat).performClick();
        // The chat is open once its input exists in the player's hierarchy.
        AppScreens.waitUntil("the chat", () -> player.findViewById(R.id.message) != null);
        send(player, "Great stream");
        // The stream id goes in the third part: 100__760__.
        assertEquals("100__760__", messages().get(0).getString("chat_id"));
        player.onBackPressed();
        // Back closes only the chat: the player stays, without the chat's input.
        AppScreens.waitUntil("the stream again", () -> player.findViewById(R.id.message) == null);
    }

    @Test
    public void aChatWithoutAKnownComponentClosesWithAnError() throws Exception {
        // Component 999 is not one that event 100 has.
        new GroupChatActivity.Builder().componentId(999L).start(home);
        Activity chat = AppScreens.launch(AppScreens.nextStarted(home));
        AppScreens.waitUntil("the error", () -> chat.getString(R.string.error_generic)
                .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // After the generic error toast the screen finishes.
        assertTrue(chat.isFinishing());
    }
}
