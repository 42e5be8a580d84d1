package com.zalviren.carbon.view.home.pages.events.landing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.zalviren.carbon.AppScreens;
import com.zalviren.carbon.R;
import com.zalviren.carbon.core.CarbonApp;
import com.zalviren.carbon.model.entity.Event;
import com.zalviren.carbon.model.event.OpenEventLandingInHomeActivityEvent;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.zalviren.carbon.view.home.HomeActivity;
import com.drarerex.frame.view.base.BasePresenterImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;

/**
 * The landing of the sample's "Harbour Tech Summit" and the components it opens, entered from
 * Home as a signed-in user does: joined and loaded as the event overview joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class EventLandingTest {

    private HomeActivity home;

    @Before
    public void enterTheSummit() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        AppScreens.startBackend();
        FirebaseAuth.getInstance().signInWithCustomToken("1");
        CarbonApp.getInstance().getAppComponent().userInteractor().getMyself().blockingGet();
        home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)).setup().get();
        AppScreens.waitUntil("the featured event", () -> shows("Harbour Tech Summit"));
        // Join as the event overview's Join does, then enter the event the way it does.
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
        try {
            AppScreens.waitUntil("the landing", () -> landing() != null && shows("Follow us"));
        } catch (AssertionError e) {
            System.out.println("SCREEN:\n" + AppScreens.describe(home) + home.getSupportFragmentManager().getFragments());
            throw e;
        }
    }

    EventLandingFragment landing() {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof EventLandingFragment && fragment.isResumed()) return (EventLandingFragment) fragment;
        }
        return null;
    }

    boolean visible(int id) {
        View view = home.findViewById(id);
        return view != null && view.isShown();
    }

    boolean shows(String text) {
        return AppScreens.describe(home).contains(text);
    }

    void clickText(String text) {
        View view = find(home.getWindow().getDecorView(), text);
        while (!view.isClickable() || !view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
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

    @Test
    public void theLandingShowsTheEventsComponents() throws Exception {
        assertEquals(100L, home.getInsideEventId());
        assertTrue(shows("Harbour Tech Summit"));
        assertTrue(shows("Agenda"));
    }
}
