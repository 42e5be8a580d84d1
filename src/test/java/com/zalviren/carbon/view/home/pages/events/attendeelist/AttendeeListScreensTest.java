package com.zalviren.carbon.view.home.pages.events.attendeelist;

import static com.zalviren.carbon.view.home.pages.connections.ConnectionsScreensTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zalviren.carbon.AppScreens;
import com.zalviren.carbon.R;
import com.zalviren.carbon.provider.helper.AttendeeHelper;
import com.zalviren.carbon.stub.backend.BackendServer;
import com.zalviren.carbon.stub.backend.BackendStore;
import com.zalviren.carbon.view.home.HomeActivity;
import com.zalviren.carbon.view.home.pages.connections.ConnectionsScreensTest;
import com.zalviren.carbon.view.home.pages.events.landing.EventLandingFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The "Attendees" tile of the Harbour Tech Summit (component 202) as Ada meets it: Ben is a
 * Sponsor, Ada a Speaker, Cleo has no badge.
 */
@RunWith(RobolectricTestRunner.class)
public class AttendeeListScreensTest {

    private HomeActivity home;

    @Before
    public void openTheAttendeesTile() throws Exception {
        AppScreens.startBackend();
        ConnectionsScreensTest.signInAsAda();
        await(HomeActivity.getHomeControllerComponent().eventInteractor().loadEventCompletely(100L, true, progress -> { })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()));
        home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)).setup().get();
        AppScreens.waitUntil("the events home", () -> home.findViewById(R.id.btnAccessCode) != null);
        // Home does not show the landing yet (openEventLanding only keeps the id): put it over Home
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new EventLandingFragment.Builder()
                .eventId(100L).parentBaseContainerId(android.R.id.content).build()).commitNow();
        try { AppScreens.waitUntil("the attendees tile", () -> tile("Attendees") != null); }
        catch (AssertionError e) { System.out.println("SCREEN\n" + AppScreens.describe(home) + home.getSupportFragmentManager().getFragments()); throw e; }
        tile("Attendees").performClick();
        AppScreens.waitUntil("the attendee list", () -> row("Ben Carter") != null);
    }

    private View tile(String name) {
        return childShowing(home.findViewById(R.id.recycler_component_list), R.id.textName, name);
    }

    private View row(String name) {
        return childShowing(home.findViewById(R.id.recyclerView), R.id.text_attendee_name, name);
    }

    private static View childShowing(RecyclerView list, int textId, String text) {
        if (list == null) return null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(textId);
            if (view != null && view.getText().toString().equals(text)) return list.getChildAt(i);
        }
        return null;
    }

    private String shownNames() {
        StringBuilder names = new StringBuilder();
        RecyclerView list = home.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++)
            names.append(((TextView) list.getChildAt(i).findViewById(R.id.text_attendee_name)).getText()).append('|');
        return names.toString();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void theListHasMeFirstThenLetterGroupsWithBadgesAndSortsByCompany() throws Exception {
        assertEquals("ME|Ada Byron|B|Ben Carter|C|Cleo Diaz|", shownNames());
        assertEquals("Sponsor", ((TextView) row("Ben Carter").findViewById(R.id.text_attendee_badges)).getText().toString());
        home.findViewById(R.id.image_sort).performClick();
        dialog().getListView().performItemClick(null, 3, 3);
        AppScreens.waitUntil("the company order", () -> shownNames().equals("ME|Ada Byron|C|Ben Carter|S|Cleo Diaz|"));
        assertEquals(4, AttendeeHelper.getOrderType(202L));
    }

    @Test
    public void theBadgeFilterAsksOnlyForTheSelectedBadges() throws Exception {
        home.findViewById(R.id.image_badge_filter).performClick();
        AppScreens.waitUntil("the badges", () -> dialog() != null && dialog().isShowing());
        dialog().getListView().performItemClick(null, 0, 0); // Speaker off: Sponsor alone
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppScreens.waitUntil("Cleo filtered out", () -> row("Cleo Diaz") == null && row("Ben Carter") != null);
    }

    @Test
    public void anAttendeesCardSendsAConnectionRequest() throws Exception {
        row("Ben Carter").performClick();
        AppScreens.waitUntil("the card", () -> card() != null && card().getView() != null);
        assertEquals("Ben Carter", ((TextView) card().requireView().findViewById(R.id.textName)).getText().toString());
        card().requireView().findViewById(R.id.btnSubmit).performClick();
        BackendStore store = BackendServer.startDefault().store();
        AppScreens.waitUntil("the request", () -> store.first("connections",
                c -> BackendStore.longField(c, "source_id") == 1 && BackendStore.longField(c, "target_id") == 2) != null);
        assertTrue(BackendStore.stringField(store.first("connections", c -> BackendStore.longField(c, "target_id") == 2), "status").equals("pending"));
    }

    private DialogFragment card() {
        for (androidx.fragment.app.Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            androidx.fragment.app.Fragment found = fragment.getChildFragmentManager().findFragmentByTag("user");
            if (found != null) return (DialogFragment) found;
        }
        return null;
    }
}
