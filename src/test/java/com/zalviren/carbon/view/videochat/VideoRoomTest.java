/*
 * Tests a video room linked from an event item's detail in Home: the rooms listed under their
 * component, a tap that opens the call screen, a chat message that lights the room's badge, and a
 * removal reported when Home shows again. The setup signs in with a custom token, loads the
 * current user, opens Home, joins and loads the event through HomeScreensTest, posts an event that
 * opens its landing, and taps through the exhibitors to the item whose detail lists the room. Text
 * is found on the visible view tree: find(View, String) locates a TextView, clickText climbs to
 * the nearest clickable ancestor, and shows searches AppScreens.describe. Tests run on a
 * 1200dp-tall screen configuration.
 */
package com.zalviren.carbon.view.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.amazonaws.services.chime.sdk.meetings.audiovideo.AudioVideoFacade;
import com.drarerex.frame.view.base.BasePresenterImpl;
import com.google.firebase.auth.FirebaseAuth;
import com.zalviren.carbon.AppScreens;
import com.zalviren.carbon.R;
import com.zalviren.carbon.core.CarbonApp;
import com.zalviren.carbon.model.event.OpenEventLandingInHomeActivityEvent;
import com.zalviren.carbon.provider.helper.ChatHelper;
import com.zalviren.carbon.view.home.HomeActivity;
import com.zalviren.carbon.view.home.HomeScreensTest;
import com.zalviren.carbon.view.home.pages.events.customdetail.CustomDetailToolbarFragment;
import com.zalviren.carbon.view.home.pages.events.landing.EventLandingFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;


/**
 * The sample's "Lounge" video room of the Harbour Tech Summit's "Live" component, which the
 * exhibitor Carter & Co links: listed on the item's detail, reached from the landing's tile, and
 * joined from its row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class VideoRoomTest {

    private HomeActivity home;

    @Before
    public void showTheRoomsOfAnItem() throws Exception {
        AppScreens.startBackend();
        FirebaseAuth.getInstance().signInWithCustomToken("1");
        // blockingGet waits until the signed-in user has been fetched before Home opens.
        CarbonApp.getInstance().getAppComponent().userInteractor().getMyself().blockingGet();
        home = (HomeActivity) AppScreens.launch(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        AppScreens.waitUntil("the featured event", () -> shows("Harbour Tech Summit"));
        HomeScreensTest.joinAndLoadTheSummit();
        BasePresenterImpl.getEventBusManager().post(new OpenEventLandingInHomeActivityEvent(100L));
        // The landing counts as ready only once its fragment is resumed and its Exhibitors entry
        // shows.
        AppScreens.waitUntil("the landing", () -> find(home.getSupportFragmentManager(), EventLandingFragment.class) != null && shows("Exhibitors"));
        clickText("Exhibitors");
        AppScreens.waitUntil("the exhibitors", () -> shows("Carter & Co"));
        clickText("Carter & Co");
        AppScreens.waitUntil("the item detail", () -> find(home.getSupportFragmentManager(), CustomDetailToolbarFragment.class) != null);
        AppScreens.waitUntil("the rooms it links", () -> shows("Lounge"));
    }

    @SuppressWarnings("unchecked")
    private static <F extends Fragment> F find(FragmentManager manager, Class<F> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment) && fragment.isResumed()) return (F) fragment;
            F child = find(fragment.getChildFragmentManager(), type);
            if (child != null) return child;
        }
        return null;
    }

    private boolean shows(String text) {
        return AppScreens.describe(home).contains(text);
    }

    /**
     * The text must be on screen: a null from find, or a chain of parents with no click listener,
     * throws instead of clicking.
     */
    private void clickText(String text) {
        View view = find(home.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    /**
     * A view that is not VISIBLE returns null for its whole subtree, so hidden or gone text is
     * never matched; the match is on the exact full text.
     */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void theRoomsAreListedUnderTheirComponent() {
        String screen = AppScreens.describe(home);
        // The screen text is the failure message; Lounge must come after its component's Live
        // heading.
        assertTrue(screen, screen.indexOf("Live") < screen.indexOf("Lounge"));
        assertTrue(screen, screen.contains("Meet other attendees"));
    }

    @Test
    public void tappingARoomJoinsItsCall() throws Exception {
        clickText("Lounge");
        Activity room = AppScreens.launch(AppScreens.nextStarted(home));
        AppScreens.waitUntil("my tile in the room", () -> {
            ViewGroup grid = room.findViewById(R.id.gridVideoChat);
            return grid != null && grid.getChildCount() == 1;
        });
        // The room screen's title is the room's name.
        assertEquals("Lounge", ((TextView) room.findViewById(R.id.textTitle)).getText().toString());

        // Ben moderates the room: his tile (no video yet) comes before mine
        AudioVideoFacade ben = VideoChatTest.join("video_rooms-770", 2);
        ViewGroup grid = room.findViewById(R.id.gridVideoChat);
        AppScreens.waitUntil("Ben's tile", () -> grid.getChildCount() == 2);
        // Grid order puts the remote attendee first: its tile hides the render view because it
        // sends no video, while the local tile at index 1 shows it.
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.videoChatRenderView).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.videoChatRenderView).getVisibility());
        // Leaves the meeting so no session is left running after the test.
        ben.stop();
    }

    @Test
    public void aMessageInTheRoomsChatLightsTheBadgeAndTheChatOpensOverTheCall() throws Exception {
        clickText("Lounge");
        Activity room = AppScreens.launch(AppScreens.nextStarted(home));
        AppScreens.waitUntil("the call", () -> room.findViewById(R.id.gridVideoChat) != null);
        // Ben writes in the room's chat a moment after the user joined
        CarbonApp.getInstance().getAppComponent().firestoreInteractor()
                .createGroupChatMessage("100____770", "Hi from the lounge", 100L, 601L, ChatHelper.getNowForChat() + 1, null).subscribe();
        // isShown needs the badge and every ancestor visible, so a badge inside a hidden bar does
        // not count.
        AppScreens.waitUntil("the badge", () -> room.findViewById(R.id.viewVideoChatBadge).isShown());
        room.findViewById(R.id.buttonVideoChatChat).performClick();
        AppScreens.waitUntil("the room's chat", () -> AppScreens.describe(room).contains("Hi from the lounge"));
        // Opening the room's chat hides the badge.
        assertTrue(!room.findViewById(R.id.viewVideoChatBadge).isShown());
    }

    @Test
    public void aRemovalFromARoomIsToldWhenTheListShowsAgain() throws Exception {
        clickText("Lounge");
        Activity room = AppScreens.launch(AppScreens.nextStarted(home));
        AppScreens.waitUntil("my tile in the room", () -> ((ViewGroup) room.findViewById(R.id.gridVideoChat)).getChildCount() == 1);
        ActivityController<HomeActivity> controller = AppScreens.controllerOf(home);
        // Home is paused and stopped, as it is while the call screen covers it.
        controller.pause().stop();
        // a moderator removes the user: the meeting drops the user's attendee, and the room closes
        VideoChatTest.join("video_rooms-770", 1).stop();
        // The room screen finishes by the time the removed attendee's session has stopped.
        assertTrue(room.isFinishing());
        // Home comes back to the front, and only then shows the removal notice.
        controller.restart().resume();
        AppScreens.waitUntil("the notice", () -> shows(home.getString(R.string.video_room_removed_title)));
    }
}
