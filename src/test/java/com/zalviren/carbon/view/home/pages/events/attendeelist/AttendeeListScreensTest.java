/*
 * Drives an event's attendee list end to end against the stubbed backend. Before each test, setup
 * signs in, joins and fully loads the featured event, opens its landing page, taps the Attendees
 * tile and waits for the first row. Helpers find views by visible text or by a row's name in the
 * RecyclerView, and dialogs through Robolectric's latest-dialog shadow, so most checks read the
 * screen itself. The tests cover sort order, the badge filter, sending and withdrawing a
 * connection request, and messaging an attendee from the card. Results are checked both on screen
 * and in the records the stub backend stored.
 */
package com.zalviren.carbon.view.home.pages.events.attendeelist;

import static com.zalviren.carbon.view.home.pages.connections.ConnectionsScreensTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zalviren.carbon.AppScreens;
import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.Event;
import com.zalviren.carbon.provider.helper.AttendeeHelper;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.zalviren.carbon.stub.backend.BackendServer;
import com.zalviren.carbon.stub.backend.BackendStore;
import com.zalviren.carbon.view.home.HomeActivity;
import com.zalviren.carbon.view.home.pages.events.attendeelist.adapter.AttendeeAdapter;
import com.zalviren.carbon.view.home.pages.connections.ConnectionsScreensTest;

import com.drarerex.frame.view.base.BasePresenterImpl;
import com.zalviren.carbon.model.event.OpenEventLandingInHomeActivityEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import io.realm.Realm;

/**
 * The "Attendees" tile of the Harbour Tech Summit (component 202) as Ada meets it: Ben is a
 * Sponsor, Ada a Speaker, Cleo has no badge.
 */
@RunWith(RobolectricTestRunner.class)
public class AttendeeListScreensTest {

    /**
     * A freshly launched activity for each test; every view helper below searches inside it.
     */
    private HomeActivity home;

    @Before
    public void openTheAttendeesTile() throws Exception {
        AppScreens.startBackend();
        // Clearing the static holder makes this launch build its own component rather than reuse
        // one left over from an earlier test.
        ReflectionHelpers.setStaticField(HomeActivity.class, "homeControllerComponentHolder", null);
        ConnectionsScreensTest.signInAsAda();
        AttendeeHelper.setOrderType(2, 202L); // the saved order outlives a test: back to the default, last name
        home = (HomeActivity) AppScreens.launch(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        // A one-element array lets the lambda hand the event out; copyFromRealm detaches it so it
        // stays usable after try-with-resources closes the Realm.
        Event[] summit = new Event[1];
        AppScreens.waitUntil("the featured summit", () -> {
            try (Realm realm = Realm.getDefaultInstance()) {
                Event stored = realm.where(Event.class).equalTo("id", 100L).findFirst();
                return (summit[0] = stored == null ? null : realm.copyFromRealm(stored)) != null;
            }
        });
        // joined and loaded as the event overview's Join does, then entered
        EventInteractor events = HomeActivity.getHomeControllerComponent().eventInteractor();
        // flatMap starts the full load only after the join emits.
        await(events.joinEvent(summit[0], "").flatMap(user -> events.loadEventCompletely(100L, progress -> { })));
        // The landing opens through an event-bus post rather than a tap, and its tiles appear
        // later, hence the wait that follows.
        BasePresenterImpl.getEventBusManager().post(new OpenEventLandingInHomeActivityEvent(100L));
        AppScreens.waitUntil("the attendees tile", () -> tile("Attendees") != null);
        tile("Attendees").performClick();
        // A row with the sponsor's name marks the list as loaded.
        AppScreens.waitUntil("the attendee list", () -> row("Ben Carter") != null);
    }

    /** The landing's tile that shows the name. */
    private View tile(String name) {
        // Returns the label itself or its nearest ancestor that has a click listener, and null
        // when no such ancestor exists, since the tap target may be a container around the text.
        View view = find(home.getWindow().getDecorView(), name);
        while (view != null && !view.hasOnClickListeners()) view = view.getParent() instanceof View ? (View) view.getParent() : null;
        return view;
    }

    /**
     * Depth-first search for a TextView whose text matches exactly; a view that is not visible
     * cuts off its whole subtree, and the first match in child order wins.
     */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private View row(String name) {
        return childShowing(home.findViewById(R.id.recyclerView), R.id.text_attendee_name, name);
    }

    /**
     * Only attached children are searched, so a row that is scrolled off screen counts as absent.
     */
    private static View childShowing(RecyclerView list, int textId, String text) {
        if (list == null) return null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(textId);
            if (view != null && view.getText().toString().equals(text)) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Header rows such as the "ME" label and letter groups appear in this string too, since they
     * carry the same name view; each name is followed by '|' so that order can be matched as a
     * prefix.
     */
    private String shownNames() {
        StringBuilder names = new StringBuilder();
        RecyclerView list = home.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++)
            names.append(((TextView) list.getChildAt(i).findViewById(R.id.text_attendee_name)).getText()).append('|');
        return names.toString();
    }

    private AlertDialog dialog() {
        // The most recent dialog shown anywhere in the process, or null before any dialog has been
        // shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void theListHasMeFirstThenLetterGroupsWithBadgesAndSortsByCompany() throws Exception {
        // Polls until the signed-in user appears under "ME", followed by the "C" group with the
        // sponsor.
        AppScreens.waitUntil("the last-name order", () -> shownNames().startsWith("ME|Ada Byron|C|Ben Carter|"));
        assertEquals("Sponsor", ((TextView) row("Ben Carter").findViewById(R.id.text_attendee_badges)).getText().toString());
        home.findViewById(R.id.image_sort).performClick();
        // Picks the item at position 3 of the sort dialog; the prefix expected afterwards is the
        // same, so the stored order type of 4 is the real evidence of the change.
        dialog().getListView().performItemClick(null, 3, 3);
        AppScreens.waitUntil("the company order", () -> shownNames().startsWith("ME|Ada Byron|C|Ben Carter|"));
        assertEquals(4, AttendeeHelper.getOrderType(202L));
    }

    @Test
    public void theBadgeFilterAsksOnlyForTheSelectedBadges() throws Exception {
        home.findViewById(R.id.image_badge_filter).performClick();
        AppScreens.waitUntil("the badges", () -> dialog() != null && dialog().isShowing());
        dialog().getListView().performItemClick(null, 1, 1); // Sponsor off: Speaker alone
        // Confirming reloads the list; the wait needs the sponsor's row gone while the speaker's
        // row remains.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppScreens.waitUntil("Ben (Sponsor) filtered out", () -> row("Ben Carter") == null && row("Ada Byron") != null);
    }

    @Test
    public void anAttendeesCardSendsThenCancelsAConnectionRequest() throws Exception {
        BackendStore store = BackendServer.startDefault().store();
        // Re-evaluated on every call, so each wait sees records that were just created or removed
        // for the request from user 1 to user 2.
        java.util.function.Supplier<com.google.gson.JsonObject> request = () -> store.first("connections",
                c -> BackendStore.longField(c, "source_id") == 1 && BackendStore.longField(c, "target_id") == 2);
        openBensCard();
        assertEquals("Ben Carter", ((TextView) card().requireView().findViewById(R.id.textName)).getText().toString());
        assertEquals("Connect", action());
        card().requireView().findViewById(R.id.btnSubmit).performClick();
        AppScreens.waitUntil("the request", () -> request.get() != null);
        assertEquals("pending", BackendStore.stringField(request.get(), "status"));
        // the list loads again: Ben's card now takes the request back
        AppScreens.waitUntil("Ben's request pending", () -> ((AttendeeAdapter) ((RecyclerView) home.findViewById(R.id.recyclerView))
                .getAdapter()).getItemList().stream().anyMatch(a -> a.getUser() != null && a.getUser().getId() == 2 && a.getUser().isPending()));
        // Reopening the card after the reload lets its button reflect the pending request.
        openBensCard();
        assertEquals("Cancel request", action());
        card().requireView().findViewById(R.id.btnSubmit).performClick();
        // The lookup returns null only when the record is deleted, not when its status merely
        // changes.
        AppScreens.waitUntil("the request taken back", () -> request.get() == null);
    }

    /** The card's button, named for what its tap does. */
    private String action() {
        return ((TextView) card().requireView().findViewById(R.id.btnSubmit)).getText().toString();
    }

    @Test
    public void aGhostsCardFromTheListSendsTheTypedMessage() throws Exception {
        RecyclerView list = home.findViewById(R.id.recyclerView);
        AppScreens.waitUntil("Dora's row", () -> {
            // Each poll scrolls to the last position, because row() only sees attached children.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return row("Dora Finch") != null;
        });
        row("Dora Finch").performClick();
        AppScreens.waitUntil("the card", () -> card() != null && card().getView() != null);
        assertEquals("Send a message", action());
        card().requireView().findViewById(R.id.btnSubmit).performClick();
        AppScreens.waitUntil("the message prompt", () -> AppScreens.describe(home).contains("Contact Dora"));
        // Waiting for the prompt's text first ensures dialog() now returns the message prompt and
        // not an earlier dialog; the input field is the first child of AppCompat's custom content
        // frame.
        AlertDialog prompt = dialog();
        ((android.widget.EditText) ((android.view.ViewGroup) prompt.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("See you at the desk");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppScreens.waitUntil("the sent note", () -> AppScreens.describe(home).contains(home.getString(R.string.item_contact_success)));
        BackendStore store = BackendServer.startDefault().store();
        // No connection to user 4 may exist, because this card sends a message instead; the
        // contact record is matched by its text and by the attendee id in its stored path.
        assertNull(store.first("connections", c -> BackendStore.longField(c, "target_id") == 4));
        assertNotNull(store.first("attendee_contacts", c -> "See you at the desk".equals(BackendStore.stringField(c, "message"))
                && BackendStore.stringField(c, "path").contains("attendee_id=603")));
    }

    /**
     * Waits for the sponsor's row, taps it, then waits until the card has a view, so callers can
     * read its button straight away.
     */
    private void openBensCard() throws InterruptedException {
        AppScreens.waitUntil("Ben's row", () -> row("Ben Carter") != null);
        row("Ben Carter").performClick();
        AppScreens.waitUntil("the card", () -> card() != null && card().getView() != null);
    }

    /**
     * The card is a child fragment of some top-level fragment, found by its "user" tag; the result
     * is null until the card is shown.
     */
    private DialogFragment card() {
        for (androidx.fragment.app.Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            androidx.fragment.app.Fragment found = fragment.getChildFragmentManager().findFragmentByTag("user");
            if (found != null) return (DialogFragment) found;
        }
        return null;
    }
}
