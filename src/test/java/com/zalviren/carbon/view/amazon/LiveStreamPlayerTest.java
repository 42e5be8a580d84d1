package com.zalviren.carbon.view.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalviren.carbon.AppScreens;
import com.zalviren.carbon.R;
import com.zalviren.carbon.core.CarbonApp;
import com.zalviren.carbon.model.entity.Event;
import com.zalviren.carbon.model.event.OpenEventLandingInHomeActivityEvent;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.zalviren.carbon.view.home.HomeActivity;
import com.drarerex.frame.view.base.BasePresenterImpl;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;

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
        CarbonApp.getInstance().getAppComponent().userInteractor().getMyself().blockingGet();
        home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)).setup().get();
        AppScreens.waitUntil("the featured event", () -> find(home, "Harbour Tech Summit") != null);
        // Join and load as the event overview's Join does, then enter the event the way it does.
        EventInteractor events = HomeActivity.getHomeControllerComponent().eventInteractor();
        Event summit;
        try (Realm realm = Realm.getDefaultInstance()) {
            summit = realm.copyFromRealm(realm.where(Event.class).equalTo("id", 100L).findFirst());
        }
        Event[] loaded = new Event[1];
        events.joinEvent(summit, "").flatMap(user -> events.loadEventCompletely(100L, progress -> { }))
                .subscribe(event -> loaded[0] = event);
        AppScreens.waitUntil("the event loaded", () -> loaded[0] != null);
        BasePresenterImpl.getEventBusManager().post(new OpenEventLandingInHomeActivityEvent(100L));
        AppScreens.waitUntil("the event landing", () -> find(home, "Overview") != null);
        // The tiles below the window are laid out once scrolled to.
        View tiles = (View) find(home, "Overview").getParent();
        AppScreens.waitUntil("the live tiles", () -> {
            tiles.scrollBy(0, 400);
            return find(home, "Live") != null && find(home, "Stage two") != null;
        });
    }

    private static TextView find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static TextView find(View view, String text) {
        if (!view.isShown()) return null;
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
        Intent player = AppScreens.nextStarted(home);
        AmazonPlayerActivity activity = (AmazonPlayerActivity) AppScreens.launch(player);
        AppScreens.waitUntil("the player's title", () -> find(activity, "Main stage") != null);
        return activity;
    }

    @Test
    public void theLiveTileOpensThePlayerWithItsToolsAndViewerCount() throws Exception {
        AmazonPlayerActivity player = openMainStage();
        AppScreens.waitUntil("the viewer count", () -> find(player, "1 watching") != null);
        assertTrue(player.findViewById(R.id.frame_q_and_a).isShown());
        assertTrue(player.findViewById(R.id.frame_polling).isShown());
        assertEquals(View.GONE, player.findViewById(R.id.frame_custom_tab).getVisibility());
    }
}
