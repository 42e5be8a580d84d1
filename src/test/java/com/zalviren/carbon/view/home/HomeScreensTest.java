/*
 * Drives HomeActivity and event discovery against the local backend that AppScreens starts before
 * each test, using its sample data. signInAndStart signs in through the app's own interactors,
 * launches the launcher activity and the Home it starts, and waits until the first tab is in
 * place. joinAndLoadTheSummit is also called by LiveStreamPlayerTest. The helpers read state from
 * the views: visible and shows for buttons and text, listShown and listSize for the lists inside
 * the home's frames, and dialogView for dialogs found by tag in nested fragment managers. Tests
 * that change the shared store either restore it or create new users, named with System.nanoTime.
 */
package com.zalviren.carbon.view.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalviren.carbon.AppScreens;
import com.zalviren.carbon.R;
import com.zalviren.carbon.core.CarbonApp;
import com.zalviren.carbon.dagger.core.AppComponent;
import com.zalviren.carbon.model.entity.Event;
import com.zalviren.carbon.model.realm.RealmMyEvents;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.zalviren.carbon.stub.backend.BackendServer;
import com.zalviren.carbon.stub.backend.BackendStore;
import com.drarerex.frame.view.fragment.BaseFragment;
import com.drarerex.frame.view.helper.MultiStateFrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import io.realm.Realm;

/**
 * Home and event discovery as a signed-in user meets them, against the backend stand-in and its
 * sample data: the featured "Harbour Tech Summit", and "Garden Leaders Retreat" behind the access
 * code GARDEN24 and the password TULIP.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

    /** The sample data's user, who attends the summit. */
    private static final String ADA = "uid-ada";

    private HomeActivity home;

    @Before
    public void startBackend() throws Exception {
        AppScreens.startBackend();
    }

    private void openHome(String uid) throws Exception {
        home = signInAndStart(uid);
        // The access code button appearing marks the events home as shown.
        AppScreens.waitUntil("the events home", () -> visible(R.id.btnAccessCode));
    }

    /**
     * Signs the account in as the welcome screen does (Firebase, its token and the backend's user
     * into the session), then starts the app from its launcher, whose check opens Home.
     */
    public static HomeActivity signInAndStart(String uid) throws Exception {
        AppComponent app = CarbonApp.getInstance().getAppComponent();
        // The one-slot array lets the lambdas record either the user or the error for waitUntil to
        // poll.
        Object[] outcome = new Object[1];
        // The steps run in order: Firebase sign-in, then the access token is refreshed into the
        // session, then the backend's user is fetched with it. An error in any step goes to the
        // error callback.
        app.firebaseAuthInteractor().signInWithCustomToken(uid)
                .flatMapCompletable(user -> app.firebaseAuthInteractor().updateAccessToken(false))
                .andThen(app.userInteractor().getMyself())
                .subscribe(user -> outcome[0] = user, error -> outcome[0] = error);
        AppScreens.waitUntil("the session", () -> outcome[0] != null);
        // A failed sign-in stops the test here, with the failure as the cause.
        if (outcome[0] instanceof Throwable) throw new AssertionError("sign-in failed", (Throwable) outcome[0]);
        Application context = RuntimeEnvironment.getApplication();
        // The launcher intent opens the splash screen. Its check starts Home, which is read back
        // with nextStarted.
        Activity splash = AppScreens.launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        HomeActivity home = (HomeActivity) AppScreens.launch(AppScreens.nextStarted(splash));
        // Home opens its first tab once it has read whether an event was entered: a tab picked before is replaced
        AppScreens.waitUntil("the first tab", () -> home.getSupportFragmentManager().findFragmentById(R.id.frameHomeContainer) != null);
        return home;
    }

    /** Joins the sample summit (event 100) and loads it completely, as the event overview's Join does. */
    public static void joinAndLoadTheSummit() throws Exception {
        EventInteractor events = HomeActivity.getHomeControllerComponent().eventInteractor();
        Event summit;
        try (Realm realm = Realm.getDefaultInstance()) {
            // copyFromRealm detaches the event, so it stays usable after the Realm instance
            // closes.
            summit = realm.copyFromRealm(realm.where(Event.class).equalTo("id", 100L).findFirst());
        }
        Event[] loaded = new Event[1];
        // Joins with an empty password, then loads event 100 completely. Progress updates are
        // ignored.
        events.joinEvent(summit, "").flatMap(user -> events.loadEventCompletely(100L, progress -> { }))
                .subscribe(event -> loaded[0] = event);
        AppScreens.waitUntil("the event loaded", () -> loaded[0] != null);
    }

    private boolean visible(int id) {
        View view = home.findViewById(id);
        // isShown also requires every ancestor to be visible, so a view inside a hidden frame
        // counts as not visible.
        return view != null && view.isShown();
    }

    private boolean shows(String text) {
        // Matches anywhere in the text that AppScreens.describe gives for the home.
        return AppScreens.describe(home).contains(text);
    }

    private void click(int id) {
        home.findViewById(id).performClick();
    }

    /** Waits for the dialog of the tag, shown by any screen of the home. */
    private View dialogView(String tag) throws InterruptedException {
        DialogFragment[] dialog = new DialogFragment[1];
        // Polls until the dialog fragment exists and has created its view. The assignment inside
        // the lambda keeps the dialog that was found.
        AppScreens.waitUntil(tag, () -> (dialog[0] = find(home.getSupportFragmentManager(), tag)) != null
                && dialog[0].getView() != null);
        return dialog[0].requireView();
    }

    private static DialogFragment find(FragmentManager manager, String tag) {
        // Searches this manager first, then each added fragment's child manager, depth first.
        // Fragments that are not added are skipped, because getChildFragmentManager throws on a
        // fragment that is not attached.
        if (manager.findFragmentByTag(tag) != null) return (DialogFragment) manager.findFragmentByTag(tag);
        for (Fragment fragment : manager.getFragments()) {
            DialogFragment found = fragment.isAdded() ? find(fragment.getChildFragmentManager(), tag) : null;
            if (found != null) return found;
        }
        return null;
    }

    /** The event names that the list (or the list in the container) of the events home shows. */
    private String listShown(int id) {
        StringBuilder out = new StringBuilder();
        View view = home.findViewById(id);
        // The frame may be the list itself or a container holding one with id recyclerView. If
        // there is no list, the result is an empty string.
        RecyclerView list = view instanceof RecyclerView ? (RecyclerView) view : view.findViewById(R.id.recyclerView);
        // Only child views are read, that is, rows laid out on screen, not every item in the
        // adapter.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            out.append(((TextView) list.getChildAt(i).findViewById(R.id.textName)).getText()).append('\n');
        }
        return out.toString();
    }

    private int listSize(int containerId) {
        RecyclerView list = home.findViewById(containerId).findViewById(R.id.recyclerView);
        // Counts the adapter's items, so rows that are off screen count too; a container with no
        // list gives 0.
        return list == null ? 0 : list.getAdapter().getItemCount();
    }

    /** A private event (behind its own access code) that the user attends, with its place and end. */
    private static void attend(BackendStore store, JsonObject user, String name, String gatheringType, long endTime) {
        // The location spans the hour before endTime, in UTC, and the event links to it through
        // relationships.
        JsonObject location = store.add("event_locations", JsonParser.parseString("{\"name\": \"Hall\", \"timezone\": \"Etc/UTC\","
                + " \"start_time\": " + (endTime - 3600) + ", \"end_time\": " + endTime + "}").getAsJsonObject());
        JsonObject event = store.add("events", JsonParser.parseString("{\"name\": \"" + name + "\", \"gathering_type\": \""
                + gatheringType + "\"}").getAsJsonObject(), "access_code", "PRIVATE-" + BackendStore.id(location));
        event.add("relationships", JsonParser.parseString("{\"event_locations\": {\"data\": [{\"type\": \"event_locations\","
                + " \"id\": \"" + BackendStore.id(location) + "\"}]}}"));
        // The attendee record ties the user to the event, which makes it one of the user's events.
        store.add("attendees", new JsonObject(), "event_id", BackendStore.id(event), "user_id", BackendStore.id(user));
    }

    private void findGardenRetreatByCode() throws InterruptedException {
        click(R.id.btnAccessCode);
        View dialog = dialogView("accessCode");
        ((EditText) dialog.findViewById(R.id.textInputAccessCode)).setText("garden24");
        dialog.findViewById(R.id.btnSubmit).performClick();
        AppScreens.waitUntil("the event overview", () -> visible(R.id.btnJoin) && shows("Garden Leaders Retreat"));
    }

    @Test
    public void homeOpensOnTheEventsTabWithTheFeaturedEvents() throws Exception {
        openHome(ADA);
        assertTrue(visible(R.id.bottomNavigationHome));
        // The Events tab is the one selected when Home opens.
        assertEquals(R.id.navEvents, ((com.google.android.material.bottomnavigation.BottomNavigationView)
                home.findViewById(R.id.bottomNavigationHome)).getSelectedItemId());
        AppScreens.waitUntil("the featured event", () -> shows("Harbour Tech Summit"));
    }

    private BaseFragment<?, ?> featuredList() {
        // The featured list is a fragment inside the first tab's child fragment manager.
        return (BaseFragment<?, ?>) home.getSupportFragmentManager().findFragmentById(R.id.frameHomeContainer)
                .getChildFragmentManager().findFragmentById(R.id.frameFeaturedEvents);
    }

    @Test
    public void theFeaturedListReadsTheStoredFetchAndRetryFetchesAgain() throws Exception {
        JsonObject summit = BackendServer.startDefault().store().get("events", 100L);
        // An object in place of the boolean flag makes the backend fail featured requests. The
        // finally block sets the flag back to true.
        summit.add("featured", new JsonObject()); // the backend fails the featured events
        try {
            openHome(ADA);
            AppScreens.waitUntil("the error", () -> featuredList() != null && listShown(R.id.frameFeaturedEvents).isEmpty()
                    && featuredList().getViewState() == MultiStateFrameLayout.STATE_ERROR);
        } finally {
            // The flag is restored before the retry, so the retry fetch succeeds.
            summit.addProperty("featured", true);
        }
        // The lambda returns whether a shown retry button was found and clicked, so the wait
        // repeats until the error view offers one.
        AppScreens.waitUntil("the retry", () -> click(home.findViewById(R.id.frameFeaturedEvents), home.getString(R.string.frame_retry)));
        // the list is put once the fetch has stored the events, so it never shows the error first
        AppScreens.waitUntil("the new list", () -> featuredList().getViewState() != MultiStateFrameLayout.STATE_LOAD);
        // The state is checked once it has left loading, so it cannot have passed through error on
        // the way to content.
        assertEquals(MultiStateFrameLayout.STATE_CONTENT, featuredList().getViewState());
        AppScreens.waitUntil("the featured event", () -> listShown(R.id.frameFeaturedEvents).contains("Harbour Tech Summit"));
    }

    /** Clicks the shown button with the text under the view. */
    private static boolean click(View view, String text) {
        // Depth first; only the first shown match is clicked. performClick reports whether a
        // listener handled the click.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) return view.performClick();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void searchFindsAnEventByName() throws Exception {
        openHome(ADA);
        ((EditText) home.findViewById(R.id.editSearch)).setText("Harbour");
        click(R.id.btnSearch);
        AppScreens.waitUntil("the search result", () -> listShown(R.id.recyclerSearchResults).contains("Harbour Tech Summit"));
    }

    @Test
    public void aSpokenQuerySearchesTheEvents() throws Exception {
        openHome(ADA);
        click(R.id.btnVoiceSearch);
        Intent recognizer = AppScreens.nextStarted(home);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
        // Delivers the recognizer result as if speech had returned "harbour". Home copies it into
        // the search field and searches with it.
        Shadows.shadowOf(home).receiveResult(recognizer, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("harbour"))));
        AppScreens.waitUntil("the search result", () -> listShown(R.id.recyclerSearchResults).contains("Harbour Tech Summit"));
        assertEquals("harbour", ((EditText) home.findViewById(R.id.editSearch)).getText().toString());
    }

    @Test
    public void anUnknownAccessCodeIsRefusedUnderTheField() throws Exception {
        openHome(ADA);
        click(R.id.btnAccessCode);
        View dialog = dialogView("accessCode");
        ((EditText) dialog.findViewById(R.id.textInputAccessCode)).setText("NOPE");
        dialog.findViewById(R.id.btnSubmit).performClick();
        TextInputLayout layout = dialog.findViewById(R.id.textInputLayoutAccessCode);
        AppScreens.waitUntil("the refusal", () -> layout.getError() != null);
        // The refusal is shown as the field layout's error, not as a toast.
        assertEquals(home.getString(R.string.access_code_not_found), layout.getError().toString());
    }

    @Test
    public void joiningWithThePasswordLoadsTheEventAndEntersIt() throws Exception {
        openHome(ADA);
        findGardenRetreatByCode();
        click(R.id.btnJoin);
        View dialog = dialogView("eventCode");
        ((EditText) dialog.findViewById(R.id.textInputAccessCode)).setText("tulip");
        dialog.findViewById(R.id.btnSubmit).performClick();
        // getInsideEventId is -1 while no event is entered, which the wrong-password test checks.
        AppScreens.waitUntil("the event entered", () -> home.getInsideEventId() == 101L);
        try (Realm realm = Realm.getDefaultInstance()) {
            Event event = realm.where(Event.class).equalTo("id", 101L).findFirst();
            assertTrue(event.isInside());
            assertTrue(event.isSuccessfullyLoaded());
        }
    }

    @Test
    public void theWrongPasswordLeavesTheEventOutside() throws Exception {
        openHome(ADA);
        findGardenRetreatByCode();
        click(R.id.btnJoin);
        View dialog = dialogView("eventCode");
        ((EditText) dialog.findViewById(R.id.textInputAccessCode)).setText("ROSE");
        dialog.findViewById(R.id.btnSubmit).performClick();
        AppScreens.waitUntil("the refusal", () -> shows("The password for this event is not correct."));
        assertEquals(-1L, home.getInsideEventId());
    }

    @Test
    public void thePlannerIsContacted() throws Exception {
        openHome(ADA);
        findGardenRetreatByCode();
        ((EditText) home.findViewById(R.id.textInputPlannerEmail)).setText("ann@example.com");
        click(R.id.btnContactPlanner);
        AppScreens.waitUntil("the confirmation", () ->
                home.getString(R.string.contact_planner_sent).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void referringSharesTheUsersIdentifier() throws Exception {
        openHome(ADA);
        click(R.id.btnReferApp);
        Intent chooser = AppScreens.nextStarted(home);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text starts with the refer- prefix followed by the user's identifier.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("refer-"));
    }

    @Test
    public void aLocationGivesItsRoom() throws Exception {
        openHome(ADA);
        EventInteractor events = HomeActivity.getHomeControllerComponent().eventInteractor();
        // The coordinates are cut to three decimals in the room id: 52.3702 gives 52.370 and
        // 4.8952 gives 4.895.
        assertEquals("room_52.370_4.895", events.getRoomId("52.3702", "4.8952").blockingGet());
    }

    @Test
    public void oneOfMyEventsIsEnteredByATap() throws Exception {
        openHome(ADA);
        AppScreens.waitUntil("my events", () -> listShown(R.id.frameMyEvents).contains("Harbour Tech Summit"));
        RecyclerView list = home.findViewById(R.id.frameMyEvents).findViewById(R.id.recyclerView);
        // Taps the first row of my events, which enters that event.
        list.getChildAt(0).performClick();
        AppScreens.waitUntil("the event entered", () -> home.getInsideEventId() == 100L);
    }

    @Test
    public void theUsersEventsArriveOverPagesAndFillMyPastAndCommunityLists() throws Exception {
        BackendStore store = BackendServer.startDefault().store();
        // A nanoTime-based uid gives a user that no other test uses, so the records added for it
        // leave the sample users unchanged.
        String uid = "uid-" + System.nanoTime();
        JsonObject user = store.add("users", new JsonObject(), "uid", uid);
        // more than a page of the backend's (25): the past event and the community come on the second
        for (int i = 1; i <= 30; i++) attend(store, user, "Meetup " + i, "event", 1893715200L);
        // This event ends earlier than the meetups, which makes it the one that appears in the
        // past list.
        attend(store, user, "Old Harbour Fair", "event", 1600000000L);
        attend(store, user, "Garden Circle", "community", 1893715200L);
        openHome(uid);
        AppScreens.waitUntil("the past event", () -> listShown(R.id.framePastEvents).contains("Old Harbour Fair"));
        AppScreens.waitUntil("the community", () -> listShown(R.id.frameCommunities).contains("Garden Circle"));
        // my events hold every event attended, the past one and the community too
        assertEquals(32, listSize(R.id.frameMyEvents));
        // The Communities tab appears because the user attends an event with the community
        // gathering type.
        assertTrue(((BottomNavigationView) home.findViewById(R.id.bottomNavigationHome)).getMenu()
                .findItem(R.id.navCommunities).isVisible());
    }

    @Test
    public void aNewUserSeesNoEventsOfTheirOwnAndNoCommunityTab() throws Exception {
        String uid = "uid-" + System.nanoTime();
        // Registers a backend user for the new Firebase account before Home starts.
        AppScreens.createBackendUser(FirebaseAuth.getInstance().signInWithCustomToken(uid).getResult().getUser(), "sso");
        openHome(uid);
        AppScreens.waitUntil("the featured event", () -> shows("Harbour Tech Summit"));
        try (Realm realm = Realm.getDefaultInstance()) {
            // Waits until Home has stored the user's events, then expects that list to be empty.
            AppScreens.waitUntil("my events stored", () -> realm.where(RealmMyEvents.class).findFirst() != null);
            assertTrue(realm.where(RealmMyEvents.class).findFirst().getEvents().isEmpty());
        }
        // the featured summit is upcoming, so the my-events list is there, empty
        AppScreens.waitUntil("the lists picked", () -> ((ViewGroup) home.findViewById(R.id.frameMyEvents)).getChildCount() > 0);
        // The my-events frame holds a list with no items, while the past and community frames got
        // no child view at all.
        assertEquals(0, listSize(R.id.frameMyEvents));
        assertEquals(0, ((ViewGroup) home.findViewById(R.id.framePastEvents)).getChildCount());
        assertEquals(0, ((ViewGroup) home.findViewById(R.id.frameCommunities)).getChildCount());
        assertFalse(((BottomNavigationView) home.findViewById(R.id.bottomNavigationHome)).getMenu()
                .findItem(R.id.navCommunities).isVisible());
    }
}
