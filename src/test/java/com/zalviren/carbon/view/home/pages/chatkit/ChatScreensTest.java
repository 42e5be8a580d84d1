/*
 * Drives the conversation screens inside HomeActivity under Robolectric as signed-in user 1, with
 * user 2 as the usual other member and user 3 for groups and added participants. Setup starts the
 * backend, signs in, waits until the access token and the backend's user are in place, writes the
 * chat user documents into Firestore and launches Home. Tests act on the views through clicks,
 * event bus posts and list rows, then check Firestore documents, the Realm and the screen's text
 * from AppScreens.describe. The helpers take the first document of the conversations collection as
 * the conversation under test.
 */
package com.zalviren.carbon.view.home.pages.chatkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.JsonObject;
import com.zalviren.carbon.AppScreens;
import com.zalviren.carbon.R;
import com.zalviren.carbon.core.CarbonApp;
import com.zalviren.carbon.dagger.core.AppComponent;
import com.zalviren.carbon.model.event.OpenChatForParticipantIdEvent;
import com.zalviren.carbon.model.realm.MutedConversation;
import com.zalviren.carbon.provider.helper.ChatHelper;
import com.zalviren.carbon.stub.backend.BackendServer;
import com.zalviren.carbon.stub.backend.BackendStore;
import com.zalviren.carbon.view.home.HomeActivity;
import com.drarerex.frame.view.base.BasePresenterImpl;
import com.stfalcon.chatkit.messages.CountedMessageInput;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.realm.Realm;

/**
 * Conversations as the signed-in Ada (user 1) meets them from Home, with Ben (user 2) on the
 * other side, against the backend, Firestore and Storage stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {

    private HomeActivity home;
    private AppComponent app;

    @Before
    public void openHomeSignedIn() throws Exception {
        AppScreens.startBackend();
        FirebaseAuth.getInstance().signInWithCustomToken("uid-ada");
        // as sign-in ends: the token, then the user the backend returns becomes the session's
        app = CarbonApp.getInstance().getAppComponent();
        boolean[] signedIn = {false};
        // Sign-in as the app ends it: refresh the access token, then fetch the user from the
        // backend; the one-element array lets the lambda record that it finished.
        app.firebaseAuthInteractor().updateAccessToken(false).andThen(app.userInteractor().getMyself())
                .subscribe(user -> signedIn[0] = true);
        // Home is launched only once the session holds the user.
        AppScreens.waitUntil("the session", () -> signedIn[0]);
        // Ben's and Cleo's phones have put them in the chat users, as the app does when it opens
        chatUser(2L, "uid-ben", "Ben", "Carter");
        chatUser(3L, "uid-cleo", "Cleo", "Diaz");
        home = (HomeActivity) AppScreens.launch(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        // The access-code button showing means Home's events page has laid out.
        AppScreens.waitUntil("the events home", () -> visible(R.id.btnAccessCode));
    }

    /**
     * Writes users/<id> with set, which replaces any document already there; the write is not
     * awaited.
     */
    private static void chatUser(long id, String uid, String firstName, String lastName) {
        Map<String, Object> user = new HashMap<>();
        user.put("id", id);
        user.put("uid", uid);
        user.put("firstName", firstName);
        user.put("lastName", lastName);
        FirebaseFirestore.getInstance().collection("users").document(String.valueOf(id)).set(user);
    }

    private boolean visible(int id) {
        View view = home.findViewById(id);
        // isShown is false when the view or any ancestor is hidden, and a view absent from the
        // current hierarchy counts as not visible.
        return view != null && view.isShown();
    }

    private boolean shows(String text) {
        // A substring match against the described screen, so the text may sit anywhere in it.
        return AppScreens.describe(home).contains(text);
    }

    /** Messages Ben, as a connection's "Message" does, and waits for the conversation. */
    private String openConversationWithBen() throws InterruptedException {
        // Posts the same event a connection's Message button does, for participant 2.
        BasePresenterImpl.getEventBusManager().post(new OpenChatForParticipantIdEvent(2));
        // The input alone can show before the conversation has loaded; the non-empty toolbar title
        // marks that it has.
        AppScreens.waitUntil("the conversation loaded", () -> visible(R.id.messageInputConversation)
                && find(home.findViewById(R.id.frameConversationOuter), Toolbar.class).getTitle().length() > 0);
        // The first stored conversation is taken as the one just opened.
        return conversations().get(0).getId();
    }

    private static List<DocumentSnapshot> conversations() {
        return FirebaseFirestore.getInstance().collection("conversations").get().getResult().getDocuments();
    }

    private static List<DocumentSnapshot> messages(String conversationId) {
        // Ordered by created_at, so index 0 is the oldest message.
        return FirebaseFirestore.getInstance().collection("conversations").document(conversationId)
                .collection("messages").orderBy("created_at").get().getResult().getDocuments();
    }

    private void send(String text) throws InterruptedException {
        CountedMessageInput input = home.findViewById(R.id.messageInputConversation);
        input.getInputEditText().setText(text);
        // The input's third child is clicked as the send button.
        input.getChildAt(2).performClick();
        // Both conditions are needed: the input empties on send, but the text must also reach the
        // message list.
        AppScreens.waitUntil("the sent message", () -> input.getInputEditText().length() == 0 && shows(text));
    }

    /** The back arrow of the screen on top, inside the container. */
    private void back(int containerId) throws InterruptedException {
        // The first Toolbar found depth-first in the container belongs to the screen on top.
        Toolbar toolbar = find(home.findViewById(containerId), Toolbar.class);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Every ImageButton child of the toolbar is clicked; here that is the navigation
            // arrow.
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        // The condition is always true; callers follow with their own wait for what the screen
        // below shows.
        AppScreens.waitUntil("the screen below", () -> true);
    }

    private static <T> T find(View view, Class<T> type) {
        // Depth-first, the view itself before its children; the first match is returned, and null
        // when nothing matches or the view is null.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private View rowShowing(int recyclerId, String text) {
        ViewGroup list = home.findViewById(recyclerId);
        // Only the rows the list currently holds are searched, and the first whose texts contain
        // the given one wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ChatTestSupport.textOf(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        // Failing here names the missing text instead of leaving a null to fail later.
        throw new AssertionError("no row shows " + text);
    }

    /**
     * Clicks the positive button of the dialog shown last, which must be an AppCompat AlertDialog.
     */
    private static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aConversationOpensFromHomeAndATextIsSentSealed() throws Exception {
        String conversationId = openConversationWithBen();
        // Opening a conversation switches Home's bottom navigation to the conversations tab.
        assertEquals(R.id.navConversations, ((com.google.android.material.bottomnavigation.BottomNavigationView)
                home.findViewById(R.id.bottomNavigationHome)).getSelectedItemId());
        send("Hello Ben");
        String stored = messages(conversationId).get(0).getString("text");
        // The stored text must differ from what was typed, as messages are kept sealed.
        assertNotEquals("Hello Ben", stored);
        back(R.id.frameConversationOuter);
        // Back from the conversation lands on the list, with the conversation's row.
        AppScreens.waitUntil("the conversation row", () -> visible(R.id.textConversationName));
    }

    @Test
    public void anImageAndAVideoAreUploadedToTheConversationsStorage() throws Exception {
        String conversationId = openConversationWithBen();
        for (String name : Arrays.asList("photo.jpg", "clip.mp4")) {
            File file = new File(home.getCacheDir(), name);
            // Three bytes are enough: the extension alone picks the button and the storage folder.
            Files.write(file.toPath(), new byte[]{1, 2, 3});
            home.findViewById(name.endsWith("jpg") ? R.id.btnAttachImage : R.id.btnAttachVideo).performClick();
            // The attach button starts a GET_CONTENT pick for a result; the test answers it with
            // the file's URI as a picker would.
            Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            String folder = name.endsWith("jpg") ? "images" : "videos";
            // The screen shows the uploaded path, made of the folder for the kind, the
            // conversation id and the file name.
            AppScreens.waitUntil("the " + name, () -> shows("chat/" + folder + "/conversations/" + conversationId + "/" + name));
        }
        List<DocumentSnapshot> sent = messages(conversationId);
        // The image was sent first, so it is first by created_at and has type 2; the video has
        // type 5.
        assertEquals(2L, (long) sent.get(0).getLong("type"));
        assertEquals(5L, (long) sent.get(1).getLong("type"));
        // A video message shows the message_video string.
        assertTrue(shows(home.getString(R.string.message_video)));
    }

    @Test
    public void bensMessageIsUnreadUntilOpenedThenTypingDeleteAndReport() throws Exception {
        String conversationId = openConversationWithBen();
        // Back on the list, so the row's unread badge is on screen when user 2's message arrives.
        back(R.id.frameConversationOuter);
        // Ben writes and types on his phone
        ChatTestSupport.await(app.firestoreInteractor().createTextMessage(conversationId, Arrays.asList(1L, 2L), 2L, "Hi Ada", null));
        // The badge shows 1 for the single message from user 2; contentEquals compares the
        // CharSequence.
        AppScreens.waitUntil("one unread", () -> visible(R.id.textConversationUnread)
                && "1".contentEquals(((TextView) home.findViewById(R.id.textConversationUnread)).getText()));
        // The dotted path sets only user 2's entry of typing_map, in milliseconds, and leaves
        // other entries as they are.
        FirebaseFirestore.getInstance().collection("conversations").document(conversationId)
                .update("typing_map.2", System.currentTimeMillis());

        ((View) home.findViewById(R.id.textConversationName).getParent()).performClick();
        // Opening the row shows the message, and the typing line because the mark is fresh.
        AppScreens.waitUntil("Ben's message and typing", () -> shows("Hi Ada") && visible(R.id.textTyping));
        back(R.id.frameConversationOuter);
        // Opening the conversation marked it read, so the badge goes.
        AppScreens.waitUntil("nothing unread", () -> !visible(R.id.textConversationUnread));

        ((View) home.findViewById(R.id.textConversationName).getParent()).performClick();
        AppScreens.waitUntil("Ben's message", () -> shows("Hi Ada"));
        // A long press on the message's row asks whether to delete it.
        rowShowing(R.id.recyclerMessages, "Hi Ada").performLongClick();
        AppScreens.waitUntil("the delete question", () -> ShadowDialog.getLatestDialog() != null);
        confirmDialog();
        // Once confirmed, the message leaves the list.
        AppScreens.waitUntil("the message gone", () -> !shows("Hi Ada"));

        home.findViewById(R.id.btnConversationReport).performClick();
        // Reporting the conversation answers with the conversation_reported string.
        AppScreens.waitUntil("the report thanks", () -> shows(home.getString(R.string.conversation_reported)));
    }

    @Test
    public void detailsShowTheParticipantsMuteAndAddAConnection() throws Exception {
        // An accepted connection from user 1 to user 3 gives the add-participants dialog someone
        // to offer.
        BackendStore store = BackendServer.startDefault().store();
        JsonObject attributes = new JsonObject();
        attributes.addProperty("status", "accepted");
        attributes.addProperty("source_id", 1);
        attributes.addProperty("target_id", 3);
        JsonObject connection = store.add("connections", attributes, "source_id", 1L, "target_id", 3L);
        // The finally below removes that connection record whatever the outcome, since the store
        // would otherwise keep it for later tests.
        try {
            String conversationId = openConversationWithBen();
            // the details open once the conversation has loaded
            AppScreens.waitUntil("the details", () -> {
                // Clicked again on every poll until the mute switch shows, as a single early click
                // may be lost.
                home.findViewById(R.id.btnConversationDetail).performClick();
                return visible(R.id.switchConversationMute);
            });
            // Users 1 and 2 make the two participants.
            AppScreens.waitUntil("Ada and Ben in the participants", () -> shows("2 participants"));

            ((CompoundButton) home.findViewById(R.id.switchConversationMute)).performClick();
            // Muting records a MutedConversation under the conversation's id in the default Realm;
            // try-with-resources closes the instance.
            try (Realm realm = Realm.getDefaultInstance()) {
                assertNotNull(realm.where(MutedConversation.class).equalTo("id", conversationId).findFirst());
            }

            home.findViewById(R.id.btnAddParticipants).performClick();
            AppScreens.waitUntil("the connections to add", () -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
            ListView names = choice.getListView();
            // Picks the first, here the only, connection on offer, user 3, before confirming.
            shadowOf(names).performItemClick(0);
            choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppScreens.waitUntil("Cleo added", () -> shows("3 participants"));
            // member_ids lists user 2, given at creation, then user 1, then the added user 3 at
            // the end.
            assertEquals(Arrays.asList(2L, 1L, 3L), conversations().get(0).get("member_ids"));
            // Adding a participant leaves the mute switch on.
            assertTrue(((CompoundButton) home.findViewById(R.id.switchConversationMute)).isChecked());
        } finally {
            store.remove("connections", connection);
        }
    }

    @Test
    public void aGroupConversationIsNamedWithItsMemberCount() throws Exception {
        // Users 2 and 3 are given; with user 1 the conversation has three members.
        ChatTestSupport.await(app.firestoreInteractor().createConversation(Arrays.asList(2L, 3L)));
        ((com.google.android.material.bottomnavigation.BottomNavigationView) home.findViewById(R.id.bottomNavigationHome))
                .setSelectedItemId(R.id.navConversations);
        // The row of a conversation created without a name reads Group chat with its member count.
        AppScreens.waitUntil("the group's row", () -> shows("Group chat (3)"));
    }

    @Test
    public void homeMarksTheUserOnlineAndSetsTheChatClock() throws Exception {
        DocumentReference me = FirebaseFirestore.getInstance().collection("users").document("1");
        // While Home is resumed, user 1's document has is_online set to true.
        AppScreens.waitUntil("online", () -> Boolean.TRUE.equals(me.get().getResult().get("is_online")));
        ActivityController<HomeActivity> controller = AppScreens.controllerOf(home);
        controller.pause();
        // Pausing Home sets it to false.
        AppScreens.waitUntil("offline", () -> Boolean.FALSE.equals(me.get().getResult().get("is_online")));
        // back on Home the chat clock is set from the server's time again
        controller.resume();
        DocumentReference solver = FirebaseFirestore.getInstance().collection("time_solver").document("1");
        // time_solver/1 being written shows the chat clock was set again on resume.
        AppScreens.waitUntil("the server time", () -> solver.get().getResult().exists());
    }
}
