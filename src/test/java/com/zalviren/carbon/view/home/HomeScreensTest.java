package com.zalviren.carbon.view.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.zalviren.carbon.AppScreens;
import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.Event;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;

/**
 * Home and event discovery as a signed-in user meets them, against the backend stand-in and its
 * sample data: the featured "Harbour Tech Summit", and "Garden Leaders Retreat" behind the access
 * code GARDEN24 and the password TULIP.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

    private HomeActivity home;

    @Before
    public void openHomeSignedIn() throws Exception {
        AppScreens.startBackend();
        FirebaseAuth.getInstance().signInWithCustomToken("1");
        home = Robolectric.buildActivity(HomeActivity.class, new Intent(
                org.robolectric.RuntimeEnvironment.getApplication(), HomeActivity.class)).setup().get();
        AppScreens.waitUntil("the events home", () -> visible(R.id.btnAccessCode));
    }

    private boolean visible(int id) {
        View view = home.findViewById(id);
        return view != null && view.isShown();
    }

    private boolean shows(String text) {
        return AppScreens.describe(home).contains(text);
    }

    private void click(int id) {
        home.findViewById(id).performClick();
    }

    private View dialogView(String tag) {
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog.requireView();
    }

    private void findGardenRetreatByCode() throws InterruptedException {
        click(R.id.btnAccessCode);
        AppScreens.waitUntil("the access code dialog", () -> shows("GARDEN") || shows(home.getString(R.string.access_code_hint)));
        View dialog = dialogView("accessCode");
        ((EditText) dialog.findViewById(R.id.textInputAccessCode)).setText("garden24");
        dialog.findViewById(R.id.btnSubmit).performClick();
        AppScreens.waitUntil("the event overview", () -> visible(R.id.btnJoin) && shows("Garden Leaders Retreat"));
    }

    @Test
    public void homeOpensOnTheEventsTabWithTheFeaturedEvents() throws Exception {
        assertTrue(visible(R.id.bottomNavigationHome));
        assertEquals(R.id.navEvents, ((com.google.android.material.bottomnavigation.BottomNavigationView)
                home.findViewById(R.id.bottomNavigationHome)).getSelectedItemId());
        AppScreens.waitUntil("the featured event", () -> shows("Harbour Tech Summit"));
    }

    @Test
    public void searchFindsAnEventByName() throws Exception {
        ((EditText) home.findViewById(R.id.editSearch)).setText("Harbour");
        click(R.id.btnSearch);
        AppScreens.waitUntil("the search result", () -> shows("Harbour Tech Summit"));
    }

    @Test
    public void anUnknownAccessCodeIsRefusedUnderTheField() throws Exception {
        click(R.id.btnAccessCode);
        AppScreens.waitUntil("the access code dialog", () -> true);
        View dialog = dialogView("accessCode");
        ((EditText) dialog.findViewById(R.id.textInputAccessCode)).setText("NOPE");
        dialog.findViewById(R.id.btnSubmit).performClick();
        TextInputLayout layout = dialog.findViewById(R.id.textInputLayoutAccessCode);
        AppScreens.waitUntil("the refusal", () -> layout.getError() != null);
        assertEquals(home.getString(R.string.access_code_not_found), layout.getError().toString());
    }

    @Test
    public void joiningWithThePasswordLoadsTheEventAndEntersIt() throws Exception {
        findGardenRetreatByCode();
        click(R.id.btnJoin);
        AppScreens.waitUntil("the event code dialog", () -> true);
        View dialog = dialogView("eventCode");
        ((EditText) dialog.findViewById(R.id.textInputAccessCode)).setText("tulip");
        dialog.findViewById(R.id.btnSubmit).performClick();
        AppScreens.waitUntil("the event entered", () -> home.getInsideEventId() == 101L);
        try (Realm realm = Realm.getDefaultInstance()) {
            Event event = realm.where(Event.class).equalTo("id", 101L).findFirst();
            assertTrue(event.isInside());
            assertTrue(event.isSuccessfullyLoaded());
        }
    }

    @Test
    public void theWrongPasswordLeavesTheEventOutside() throws Exception {
        findGardenRetreatByCode();
        click(R.id.btnJoin);
        AppScreens.waitUntil("the event code dialog", () -> true);
        View dialog = dialogView("eventCode");
        ((EditText) dialog.findViewById(R.id.textInputAccessCode)).setText("ROSE");
        dialog.findViewById(R.id.btnSubmit).performClick();
        AppScreens.waitUntil("the refusal", () -> shows("Wrong password"));
        assertEquals(-1L, home.getInsideEventId());
    }

    @Test
    public void thePlannerIsContacted() throws Exception {
        findGardenRetreatByCode();
        ((EditText) home.findViewById(R.id.textInputPlannerEmail)).setText("ann@example.com");
        click(R.id.btnContactPlanner);
        AppScreens.waitUntil("the confirmation", () ->
                home.getString(R.string.contact_planner_sent).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void referringSharesTheUsersIdentifier() throws Exception {
        click(R.id.btnReferApp);
        Intent chooser = AppScreens.nextStarted(home);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("refer-"));
    }

    @Test
    public void aLocationGivesItsRoom() {
        EventInteractor events = HomeActivity.getHomeControllerComponent().eventInteractor();
        assertEquals("room_52.370_4.890", events.getRoomId("52.3702", "4.8952").blockingGet());
    }
}
