/*
 * Exercises the call screen VideoChatNestActivity from a signed-in Home: a one-on-one call joined
 * from its push notification, the chat badge lit by a message arriving during the call, a call
 * requested from a conversation and joined from its message, and two calls that close the screen.
 * Before each test the backend is started and a user signed in through HomeScreensTest. The other
 * participant is played by join, which opens a second Chime meeting session in the same meeting
 * id; its start, video, mute and stop drive the tiles in the screen's grid. The notification path
 * runs the app's FMS service, takes the posted notification's tap intent and follows it through
 * Home to the call screen.
 */
package com.zalviren.carbon.view.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.services.chime.sdk.meetings.audiovideo.AudioVideoFacade;
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.gl.DefaultEglCoreFactory;
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.gl.TextureRenderView;
import com.amazonaws.services.chime.sdk.meetings.session.Attendee;
import com.amazonaws.services.chime.sdk.meetings.session.CreateAttendeeResponse;
import com.amazonaws.services.chime.sdk.meetings.session.CreateMeetingResponse;
import com.amazonaws.services.chime.sdk.meetings.session.DefaultMeetingSession;
import com.amazonaws.services.chime.sdk.meetings.session.MediaPlacement;
import com.amazonaws.services.chime.sdk.meetings.session.Meeting;
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionConfiguration;
import com.amazonaws.services.chime.sdk.meetings.utils.logger.ConsoleLogger;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.zalviren.carbon.AppScreens;
import com.zalviren.carbon.R;
import com.zalviren.carbon.model.chatkit.Conversation;
import com.zalviren.carbon.model.chatkit.MessageStateHolder;
import com.zalviren.carbon.model.event.OpenChatForParticipantIdEvent;
import com.zalviren.carbon.provider.manager.firestore.FirestoreInteractor;
import com.zalviren.carbon.provider.service.remote.fcm.FMS;
import com.drarerex.frame.view.base.BasePresenterImpl;
import com.zalviren.carbon.core.CarbonApp;
import com.zalviren.carbon.stub.backend.BackendServer;
import com.zalviren.carbon.view.home.HomeActivity;
import com.zalviren.carbon.view.home.HomeScreensTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Video calls as a signed-in user meets them: a one-on-one call joined from its notification or its
 * message in the conversation, and a video room, against the backend stand-in and the meeting stand-in, where a second session in
 * the same meeting plays the other person.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoChatTest {

    private HomeActivity home;

    @Before
    public void openHomeSignedIn() throws Exception {
        AppScreens.startBackend();
        home = HomeScreensTest.signInAndStart("uid-ada");
        // Home counts as ready once its bottom navigation has been inflated.
        AppScreens.waitUntil("home", () -> home.findViewById(R.id.bottomNavigationHome) != null);
    }

    /** The other person, in the meeting the backend names for the call. */
    static AudioVideoFacade join(String meetingId, long userId) {
        // The meeting id and external id are both meetingId, and the attendee ids come from
        // userId: join("video_chats-5", 2) gives attendee "user-2" with external user id "2", the
        // id the screen shows as the tile's person.
        MeetingSessionConfiguration configuration = new MeetingSessionConfiguration(
                new CreateMeetingResponse(new Meeting(meetingId, new MediaPlacement("", "", "", ""), "local", meetingId)),
                new CreateAttendeeResponse(new Attendee("user-" + userId, String.valueOf(userId), "token")));
        AudioVideoFacade audioVideo = new DefaultMeetingSession(configuration, new ConsoleLogger(),
                RuntimeEnvironment.getApplication(), new DefaultEglCoreFactory()).getAudioVideo();
        // Once started, the session stays in the meeting until stop is called; tests call stop to
        // remove its tile.
        audioVideo.start();
        return audioVideo;
    }

    /** Ben's call as the backend holds it, joined from the push the backend sends for it. */
    private Activity joinFromItsNotification(String conversationId) throws Exception {
        // A call record for the conversation with caller 2; store.add returns the record with its
        // assigned id, read back as a long and passed on as the call id.
        JsonObject call = new JsonObject();
        call.addProperty("conversation_id", conversationId);
        call.addProperty("caller_id", 2);
        return joinFromItsNotification(conversationId, BackendServer.startDefault().store().add("video_chats", call).get("id").getAsLong());
    }

    /** Shows the call's push as the app's messaging service does and taps it: Home opens the call. */
    private static Activity joinFromItsNotification(String conversationId, long callId) throws Exception {
        // Built and created through Robolectric, so onMessageReceived runs the app's own
        // notification code with a real service context.
        FMS fms = Robolectric.buildService(FMS.class).create().get();
        NotificationManager manager = (NotificationManager) fms.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears notifications from earlier in the test, so get(0) below is the one just posted.
        manager.cancelAll();
        fms.onMessageReceived(new RemoteMessage(Map.of("conversation_id", conversationId, "video_chat_id", String.valueOf(callId),
                "title", "Ben", "body", "Video call", "type", "9")));
        // contentIntent is a PendingIntent; its shadow hands back the saved Intent, the one a tap
        // on the notification would start.
        Intent tapped = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // The tapped intent opens an activity that starts Home; Home is launched, and the intent
        // Home starts next must be the call screen.
        Activity home = AppScreens.launch(AppScreens.nextStarted(AppScreens.launch(tapped)));
        Intent call = AppScreens.nextStarted(home);
        assertEquals(VideoChatNestActivity.class.getName(), call.getComponent().getClassName());
        return AppScreens.launch(call);
    }

    private static ViewGroup grid(Activity activity) {
        return activity.findViewById(R.id.gridVideoChat);
    }

    /**
     * Returns null when index is outside the grid's children; which child is whose depends on the
     * order the screen adds them.
     */
    private static View tile(Activity activity, int index) {
        return grid(activity).getChildAt(index);
    }

    @Test
    public void aOneOnOneCallShowsBothPeoplesVideo() throws Exception {
        Activity screen = joinFromItsNotification("conversation-1-2");
        // One child means only the local user's tile; grid is null until the layout is inflated.
        AppScreens.waitUntil("my own tile", () -> grid(screen) != null && grid(screen).getChildCount() == 1);
        assertTrue(AppScreens.describe(screen).contains(screen.getString(R.string.one_on_one_video_chat_title)));

        java.util.Map<String, Object> benUser = new java.util.HashMap<>();
        benUser.put("id", 2L);
        benUser.put("firstName", "Ben");
        benUser.put("lastName", "Carter");
        // The document id "2" matches the external user id join gives userId 2, which is how the
        // screen finds the name for the remote tile.
        com.google.firebase.firestore.FirebaseFirestore.getInstance().collection("users").document("2").set(benUser);
        // The meeting id is "video_chats-" plus the screen's videoChatId extra: call 7 gives
        // "video_chats-7". The default of -1 would name a meeting the screen is not in.
        AudioVideoFacade ben = join("video_chats-" + screen.getIntent().getLongExtra("videoChatId", -1), 2);
        // Video on and audio muted, so the remote tile must show both the render view and the
        // muted icon.
        ben.startLocalVideo();
        ben.realtimeLocalMute();
        AppScreens.waitUntil("Ben's tile", () -> grid(screen).getChildCount() == 2);
        // Ben is not stored here: his name comes from the chat users, where his phone put him
        AppScreens.waitUntil("Ben's name", () -> "Ben Carter".contentEquals(((android.widget.TextView) tile(screen, 1)
                .findViewById(R.id.textVideoChatName)).getText()));
        TextureRenderView video = tile(screen, 1).findViewById(R.id.videoChatRenderView);
        assertEquals(View.VISIBLE, video.getVisibility());
        // A non-null factory shows the render view was initialised for drawing the meeting's
        // frames.
        assertNotNull("bound to the meeting's video", video.getEglCoreFactory());
        assertEquals(View.VISIBLE, tile(screen, 1).findViewById(R.id.imageVideoChatMuted).getVisibility());

        ben.realtimeLocalUnmute();
        ben.stopLocalVideo();
        // Unmute and video off are asserted at once, without waitUntil, so the screen must apply
        // them by the time these calls return.
        assertEquals(View.GONE, tile(screen, 1).findViewById(R.id.imageVideoChatMuted).getVisibility());
        assertEquals(View.GONE, video.getVisibility());
        ben.stop();
        // After stop the remote attendee leaves and its tile is removed, leaving the local one.
        AppScreens.waitUntil("Ben gone", () -> grid(screen).getChildCount() == 1);
    }

    @Test
    public void aMessageDuringTheCallMarksTheChatButtonThatOpensTheConversation() throws Exception {
        FirestoreInteractor firestore = CarbonApp.getInstance().getAppComponent().firestoreInteractor();
        // A one-element array lets the subscribe lambda hand the created conversation back to the
        // test.
        Conversation[] conversation = new Conversation[1];
        // A conversation between users 1 and 2, whose id the notification below carries.
        firestore.createConversation(Arrays.asList(1L, 2L)).subscribe(created -> conversation[0] = created);
        AppScreens.waitUntil("the conversation", () -> conversation[0] != null);
        Activity screen = joinFromItsNotification(conversation[0].getId());
        AppScreens.waitUntil("my own tile", () -> grid(screen) != null && grid(screen).getChildCount() == 1);
        View badge = screen.findViewById(R.id.viewVideoChatBadge);
        // The badge starts hidden: no message has come in since the call started.
        assertEquals(View.GONE, badge.getVisibility());

        Thread.sleep(1100); // messages count in seconds; this one comes a second after the call started
        // Sender 2 is the other participant; the empty MessageStateHolder overrides nothing.
        firestore.createTextMessage(conversation[0].getId(), Arrays.asList(1L, 2L), 2L, "Can you hear me?",
                new MessageStateHolder() { }).subscribe(message -> { });
        AppScreens.waitUntil("the badge", () -> badge.getVisibility() == View.VISIBLE);
        // The chat button opens the conversation over the call; it has loaded once btnVideoCall
        // exists.
        screen.findViewById(R.id.buttonVideoChatChat).performClick();
        AppScreens.waitUntil("the conversation", () -> screen.findViewById(R.id.btnVideoCall) != null);
        // Opening the chat hides the badge again.
        assertEquals(View.GONE, badge.getVisibility());
    }

    /**
     * Depth-first search of the view tree for any Toolbar whose title equals the text.
     * String.valueOf turns a null title into "null", so a toolbar without a title matches only the
     * text "null"; leaves that are not toolbars never match.
     */
    private static boolean titled(View view, String title) {
        if (view instanceof Toolbar) return title.contentEquals(String.valueOf(((Toolbar) view).getTitle()));
        if (!(view instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (titled(((ViewGroup) view).getChildAt(i), title)) return true;
        return false;
    }

    @Test
    public void aVideoCallIsRequestedFromTheConversationAndJoinedFromItsMessage() throws Exception {
        // The count before the request, so exactly one added record can be checked afterwards.
        int calls = BackendServer.startDefault().store().list("video_chats").size();
        // Posting this event makes Home open the conversation with participant 2.
        BasePresenterImpl.getEventBusManager().post(new OpenChatForParticipantIdEvent(2L));
        // loaded once its toolbar carries the conversation's name (Ben is not stored here)
        AppScreens.waitUntil("the conversation", () -> home.findViewById(R.id.btnVideoCall) != null
                && titled(home.getWindow().getDecorView(), home.getString(R.string.conversation)));
        // The call button asks the backend for a call; the screen then shows video_chat_requested.
        home.findViewById(R.id.btnVideoCall).performClick();
        AppScreens.waitUntil("the request", () -> AppScreens.describe(home).contains(home.getString(R.string.video_chat_requested)));
        List<JsonObject> stored = BackendServer.startDefault().store().list("video_chats");
        // The request stores one new video_chats record.
        assertEquals(calls + 1, stored.size());
        // the call message in the conversation joins the call
        RecyclerView messages = home.findViewById(R.id.recyclerMessages);
        AppScreens.waitUntil("the call message", () -> messages.getChildCount() > 0);
        // The last child on screen is taken as the newest message, the one the call request added;
        // a tap on its body joins the call.
        messages.getChildAt(messages.getChildCount() - 1).findViewById(R.id.textMessageBody).performClick();
        Intent call = AppScreens.nextStarted(home);
        assertEquals(VideoChatNestActivity.class.getName(), call.getComponent().getClassName());
        // The call screen is started for the newest stored record, carried as the videoChatId
        // extra.
        assertEquals(stored.get(stored.size() - 1).get("id").getAsLong(), call.getLongExtra("videoChatId", -1));
    }

    @Test
    public void aCallTheBackendDoesNotKnowClosesItsScreen() throws Exception {
        // An id with no record on the backend; the screen finishes once loading the call fails.
        Activity screen = joinFromItsNotification("conversation-1-2", 987654L);
        AppScreens.waitUntil("the screen closed", screen::isFinishing);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the error's snackbar comes and goes
    }

    @Test
    public void aCallWithoutItsIdsClosesWithAnError() throws Exception {
        // Only the call type is given, with no conversation or call id.
        new VideoChatNestActivity.Builder().videoChatType("oneOnOne").start(home);
        Activity screen = AppScreens.launch(AppScreens.nextStarted(home));
        // The screen checks its extras while being launched and finishes at once, before anything
        // loads, with the generic error toast.
        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.error_generic), ShadowToast.getTextOfLatestToast());
    }
}
