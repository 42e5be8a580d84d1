package com.zalviren.carbon.view.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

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
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;
import com.zalviren.carbon.AppScreens;
import com.zalviren.carbon.R;
import com.zalviren.carbon.core.CarbonApp;
import com.zalviren.carbon.stub.backend.BackendServer;
import com.zalviren.carbon.view.home.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Video calls as a signed-in user meets them: a one-on-one call opened from its notification and a
 * video room, against the backend stand-in and the meeting stand-in, where a second session in
 * the same meeting plays the other person.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoChatTest {

    private HomeActivity home;

    @Before
    public void openHomeSignedIn() throws Exception {
        AppScreens.startBackend();
        FirebaseAuth.getInstance().signInWithCustomToken("1");
        CarbonApp.getInstance().getAppComponent().userInteractor().getMyself().blockingGet();
        home = Robolectric.buildActivity(HomeActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), HomeActivity.class)).setup().get();
        AppScreens.waitUntil("home", () -> home.findViewById(R.id.bottomNavigationHome) != null);
    }

    /** The other person, in the meeting the backend names for the call. */
    private static AudioVideoFacade join(String meetingId, long userId) {
        MeetingSessionConfiguration configuration = new MeetingSessionConfiguration(
                new CreateMeetingResponse(new Meeting(meetingId, new MediaPlacement("", "", "", ""), "local", meetingId)),
                new CreateAttendeeResponse(new Attendee("user-" + userId, String.valueOf(userId), "token")));
        AudioVideoFacade audioVideo = new DefaultMeetingSession(configuration, new ConsoleLogger(),
                RuntimeEnvironment.getApplication(), new DefaultEglCoreFactory()).getAudioVideo();
        audioVideo.start();
        return audioVideo;
    }

    private static ViewGroup grid(Activity activity) {
        return activity.findViewById(R.id.gridVideoChat);
    }

    private static View tile(Activity activity, int index) {
        return grid(activity).getChildAt(index);
    }

    @Test
    public void aOneOnOneCallShowsBothPeoplesVideo() throws Exception {
        JsonObject call = new JsonObject();
        call.addProperty("conversation_id", "conversation-1-2");
        long callId = BackendServer.startDefault().store().add("video_chats", call).get("id").getAsLong();
        new VideoChatNestActivity.Builder().videoChatType("oneOnOne")
                .videoChatId(callId).conversationId("conversation-1-2").start(home);
        Activity screen = AppScreens.launch(AppScreens.nextStarted(home));
        AppScreens.waitUntil("my own tile", () -> grid(screen) != null && grid(screen).getChildCount() == 1);
        assertTrue(AppScreens.describe(screen).contains(screen.getString(R.string.one_on_one_video_chat_title)));

        AudioVideoFacade ben = join("video_chats-" + callId, 2);
        ben.startLocalVideo();
        ben.realtimeLocalMute();
        AppScreens.waitUntil("Ben's tile", () -> grid(screen).getChildCount() == 2);
        TextureRenderView video = tile(screen, 1).findViewById(R.id.videoChatRenderView);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertNotNull("bound to the meeting's video", video.getEglCoreFactory());
        assertEquals(View.VISIBLE, tile(screen, 1).findViewById(R.id.imageVideoChatMuted).getVisibility());

        ben.stop();
        AppScreens.waitUntil("Ben gone", () -> grid(screen).getChildCount() == 1);
    }
}
