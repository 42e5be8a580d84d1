/*
 * Drives Home's connections tab as signed-in user 1 against the backend's store, where user 3 has
 * a pending connection request to user 1 at the start of each test. Setup recreates that request,
 * clears HomeActivity's static component holder, signs in, loads the accepted, incoming and
 * outgoing connection lists through the Home component, then launches Home on the tab. Most tests
 * accept the request through the request dialog, open the connection's detail and act there, then
 * read the store's JSON records, Firestore conversations and Realm copies of meetings. Meetings
 * reach the app through markers pushed to the realtime database, and PhoneContacts records what a
 * contact save writes.
 */
package com.zalviren.carbon.view.home.pages.connections;

import static com.zalviren.carbon.stub.backend.BackendStore.longField;
import static com.zalviren.carbon.stub.backend.BackendStore.stringField;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.drarerex.frame.view.base.BasePresenterImpl;
import com.google.common.eventbus.Subscribe;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalviren.carbon.provider.helper.ChatHelper;
import com.zalviren.carbon.AppScreens;
import com.zalviren.carbon.R;
import com.zalviren.carbon.core.CarbonApp;
import com.zalviren.carbon.dagger.core.AppComponent;
import com.zalviren.carbon.model.entity.Meeting;
import com.zalviren.carbon.model.event.UpdateMeetingEvent;
import com.zalviren.carbon.provider.network.interactor.connection.ConnectionInteractor;
import com.zalviren.carbon.provider.network.interactor.meeting.MeetingInteractor;
import com.zalviren.carbon.stub.backend.BackendServer;
import com.zalviren.carbon.stub.backend.BackendStore;
import com.zalviren.carbon.view.home.HomeActivity;

import io.reactivex.Single;
import io.reactivex.observers.TestObserver;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Connections as Ada (the sample's user 1) meets them on Home's tab 1, against the backend
 * stand-in: Cleo has sent her a connection request.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsScreensTest {

    private HomeActivity home;

    /** Ada signed in (as the welcome screen leaves her), then the app's start: Home, tab 1. */
    @Before
    public void openConnectionsTab() throws Exception {
        // The backend runs before sign-in and before the connection lists below, which call it.
        AppScreens.startBackend();
        // Cleo (3) has asked Ada (1) to connect; the server keeps its data between tests
        if (cleosConnection() != null) store().remove("connections", cleosConnection());
        // A fresh pending request from user 3 to user 1 is added each time, after any an earlier
        // test left was removed.
        JsonObject request = new JsonObject();
        request.addProperty("status", "pending");
        request.addProperty("source_id", 3);
        request.addProperty("target_id", 1);
        store().add("connections", request, "source_id", 3L, "target_id", 1L);
        // Clears Home's static component holder before getHomeControllerComponent is used below,
        // so nothing an earlier test left there is reused.
        ReflectionHelpers.setStaticField(HomeActivity.class, "homeControllerComponentHolder", null);
        signInAsAda();
        // what the splash loads before Home (its FCM step cannot run under Robolectric yet)
        ConnectionInteractor connections = HomeActivity.getHomeControllerComponent().connectionInteractor();
        // Filled before Home launches, as the splash does, so the tab opens on loaded lists.
        await(connections.getWholeAcceptedConnectionList(false));
        await(connections.getWholeIncomingConnectionList(false));
        await(connections.getWholeOutgoingConnectionList(false));
        home = (HomeActivity) AppScreens.launch(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        ((BottomNavigationView) home.findViewById(R.id.bottomNavigationHome)).setSelectedItemId(R.id.navConnections);
        // The request icon showing marks that the tab has laid out.
        AppScreens.waitUntil("the connections tab", () -> visible(R.id.image_notification));
    }

    /** Ada signed in as the welcome screen leaves her: the session holds her token and user. */
    public static void signInAsAda() throws InterruptedException {
        FirebaseAuth.getInstance().signInWithCustomToken("uid-ada");
        AppComponent app = CarbonApp.getInstance().getAppComponent();
        app.sessionManager();
        // The Completable becomes a Single so await can wait on it; the user is fetched only after
        // the token is in place.
        await(app.firebaseAuthInteractor().updateAccessToken(false).toSingleDefault(true));
        await(app.userInteractor().getMyself());
    }

    /** Runs the task as the app does (its callbacks come on the main looper) and waits for it. */
    public static <T> T await(Single<T> task) throws InterruptedException {
        // test() subscribes at once; the wait ends at the first value or the first error.
        TestObserver<T> observer = task.test();
        AppScreens.waitUntil("the task", () -> observer.values().size() + observer.errors().size() > 0);
        // An error fails the test here, with the error attached.
        observer.assertNoErrors();
        // Only the first value is returned.
        return observer.values().get(0);
    }

    private boolean visible(int id) {
        View view = home.findViewById(id);
        return view != null && view.isShown();
    }

    private boolean shows(String text) {
        return AppScreens.describe(home).contains(text);
    }

    private androidx.appcompat.app.AlertDialog dialog() {
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    private View row(String name) {
        // Searches only the rows the list currently holds, by exact name; null means not shown.
        RecyclerView list = home.findViewById(R.id.recycler_connection_list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.text_connection_name)).getText().toString().equals(name))
                return list.getChildAt(i);
        return null;
    }

    /** Cleo's request, answered from the request list: the row is a connection once accepted. */
    private void acceptCleo() throws InterruptedException {
        // The icon is activated while an incoming request is pending.
        AppScreens.waitUntil("the request icon", () -> home.findViewById(R.id.image_notification).isActivated());
        home.findViewById(R.id.image_notification).performClick();
        AppScreens.waitUntil("the request list", () -> shows("Cleo Diaz"));
        // The first item is the only request; choosing it makes the answer dialog the latest, and
        // its positive button accepts.
        dialog().getListView().performItemClick(null, 0, 0);
        AppScreens.waitUntil("the answer dialog", () -> dialog().getButton(DialogInterface.BUTTON_POSITIVE) != null);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppScreens.waitUntil("Cleo listed", () -> row("Cleo Diaz") != null);
    }

    @Test
    public void anIncomingRequestIsAcceptedAndTheConnectionListed() throws Exception {
        acceptCleo();
        // Accepting changed the record in the store, not only the screen.
        assertEquals("accepted", stringField(cleosConnection(), "status"));
    }

    @Test
    public void searchMatchesCompanyAndHidesOthers() throws Exception {
        acceptCleo();
        SearchView search = home.findViewById(R.id.search_view);
        // The lowercase query finds the row through the connection's company, which the detail
        // shows capitalised, so the match ignores case.
        search.setQuery("summit", false);
        AppScreens.waitUntil("Cleo found by company", () -> row("Cleo Diaz") != null);
        search.setQuery("harbour", false);
        // A query the connection does not match hides its row.
        AppScreens.waitUntil("no match", () -> row("Cleo Diaz") == null);
    }

    @Test
    public void removingAConnectionDropsItHereAndOnTheBackend() throws Exception {
        acceptCleo();
        // A long press asks to remove the connection; the positive button confirms.
        row("Cleo Diaz").performLongClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppScreens.waitUntil("Cleo gone", () -> row("Cleo Diaz") == null);
        // The record is gone from the store as well.
        assertNull(cleosConnection());
    }

    @Test
    public void connectionsAreExportedByEmail() throws Exception {
        home.findViewById(R.id.image_export).performClick();
        // The export dialog is the latest one and is showing.
        AppScreens.waitUntil("the email dialog", () -> dialog() != null && dialog().isShowing());
        // The address field is the first EditText in the dialog's window.
        firstEditText(dialog().getWindow().getDecorView()).setText("ada@example.com");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppScreens.waitUntil("the confirmation", () -> shows(home.getString(R.string.export_connections_success)));
        // The store received an export request carrying the entered address.
        assertEquals("ada@example.com", stringField(store().list("connection_exports").get(0), "email"));
    }

    /** Cleo's detail, from her row once she is a connection. */
    private void openCleosDetail() throws InterruptedException {
        acceptCleo();
        row("Cleo Diaz").performClick();
        // The detail has loaded once its info text shows the connection's company.
        AppScreens.waitUntil("the detail", () -> detailShows("Summit Events"));
    }

    private boolean detailShows(String text) {
        View detail = home.findViewById(R.id.button_save_note);
        while (detail != null && detail.findViewById(R.id.text_connection_info) == null) detail = (View) detail.getParent();
        return detail != null && ((TextView) detail.findViewById(R.id.text_connection_info)).getText().toString().contains(text);
    }

    @Test
    public void aConnectionsDetailSavesBookmarkAndNoteAndOpensMessages() throws Exception {
        openCleosDetail();
        CheckBox bookmark = home.findViewById(R.id.check_bookmark);
        // Pressed first, as a touch would leave it, then checked.
        bookmark.setPressed(true);
        bookmark.setChecked(true);
        ((EditText) home.findViewById(R.id.edit_note)).setText("Met at the keynote");
        home.findViewById(R.id.button_save_note).performClick();
        // Saving writes the note to the connection record, and the bookmark with it.
        AppScreens.waitUntil("the note saved", () -> "Met at the keynote".equals(stringField(cleosConnection(), "note")));
        assertTrue(BackendStore.field(cleosConnection(), "is_bookmarked").getAsBoolean());
        home.findViewById(R.id.button_message).performClick();
        // The message button moves Home to the conversations tab.
        AppScreens.waitUntil("the messages tab", () -> ((BottomNavigationView) home.findViewById(R.id.bottomNavigationHome))
                .getSelectedItemId() == R.id.navConversations);
    }

    @Test
    public void aMeetingRequestOpensTheConversationWithTheConnection() throws Exception {
        openCleosDetail();
        home.findViewById(R.id.button_request_meeting).performClick();
        // Requesting a meeting opens a conversation with the connection.
        AppScreens.waitUntil("the conversation", () -> visible(R.id.messageInputConversation));
        List<?> members = (List<?>) FirebaseFirestore.getInstance().collection("conversations").get().getResult()
                .getDocuments().get(0).get("member_ids");
        // User 3 is among the conversation's members.
        assertTrue(members.contains(3L));
    }

    /** Cleo's note and bookmark, as the backend keeps them, come back to her detail; the note finds her. */
    @Test
    public void aConnectionsNoteAndBookmarkComeBackAndTheNoteIsSearched() throws Exception {
        // Written straight into the record's attributes before the detail opens, so the detail
        // gets them from the backend.
        BackendStore.attributes(cleosConnection()).addProperty("note", "Met at the keynote");
        BackendStore.attributes(cleosConnection()).addProperty("is_bookmarked", true);
        openCleosDetail();
        AppScreens.waitUntil("the note back", () -> "Met at the keynote".equals(((EditText) home.findViewById(R.id.edit_note)).getText().toString()));
        assertTrue(((CheckBox) home.findViewById(R.id.check_bookmark)).isChecked());
        ((SearchView) home.findViewById(R.id.search_view)).setQuery("keynote", false);
        // The search matches the note's text too.
        AppScreens.waitUntil("Cleo found by her note", () -> row("Cleo Diaz") != null);
    }

    private static JsonObject meeting(String name) {
        // The first meeting record with that name, or null once none is left.
        return store().first("meetings", m -> name.equals(stringField(m, "name")));
    }

    /** "Request meeting" opens the conversation in proposal mode; the offer's message there cancels it. */
    @Test
    public void aMeetingIsProposedToAConnectionAndCancelledInTheConversation() throws Exception {
        openCleosDetail();
        home.findViewById(R.id.button_request_meeting).performClick();
        // The meeting form is up once the latest dialog holds the name field.
        AppScreens.waitUntil("the meeting form", () -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.edit_meeting_name) != null);
        androidx.appcompat.app.AlertDialog form = dialog();
        ((EditText) form.findViewById(R.id.edit_meeting_name)).setText("Harbour stroll");
        ((EditText) form.findViewById(R.id.edit_meeting_start)).setText("2030-01-01 10:00");
        ((EditText) form.findViewById(R.id.edit_meeting_duration)).setText("30");
        ((EditText) form.findViewById(R.id.edit_meeting_location)).setText("Pier");
        ((EditText) form.findViewById(R.id.edit_meeting_timezone)).setText("Asia/Tokyo");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Submitting adds a meeting record to the store.
        AppScreens.waitUntil("the offer", () -> meeting("Harbour stroll") != null);
        // The conversation the form was opened from, the only one stored.
        String conversationId = FirebaseFirestore.getInstance().collection("conversations").get().getResult().getDocuments().get(0).getId();
        // The offer is pending, aimed at user 3, keeps the entered zone and links the
        // conversation, and start_time is the value the entered start and zone give.
        assertEquals(Arrays.asList("pending", 1893459600L, 3L, "Asia/Tokyo", conversationId), Arrays.asList(stringField(meeting("Harbour stroll"), "status"),
                longField(meeting("Harbour stroll"), "start_time"), longField(meeting("Harbour stroll"), "target_id"), stringField(meeting("Harbour stroll"), "timezone"),
                stringField(meeting("Harbour stroll"), "conversation_id")));
        // The conversation shows the offer as a message with a cancel button.
        AppScreens.waitUntil("the meeting message", () -> visible(R.id.btnMeetingCancel) && shows("Meeting: Harbour stroll"));
        home.findViewById(R.id.btnMeetingCancel).performClick();
        // Cancelling removes the record from the store, and the message then loses its button.
        AppScreens.waitUntil("the meeting cancelled", () -> meeting("Harbour stroll") == null);
        AppScreens.waitUntil("the message answered", () -> !visible(R.id.btnMeetingCancel));
    }

    /** Cleo's offer in her detail: swiped to the end, it is accepted and kept; swiped again, cancelled. */
    @Test
    public void aConnectionsMeetingOfferIsAcceptedThenCancelledBySwipingItsRow() throws Exception {
        openCleosDetail();
        // A pending offer from user 3 to user 1, in the store but not yet known to the app.
        JsonObject lunch = store().add("meetings", JsonParser.parseString("{\"name\": \"Pier lunch\", \"start_time\": 1893488400, \"duration\": 30,"
                + " \"timezone\": \"Etc/UTC\", \"status\": \"pending\", \"source_id\": 3, \"target_id\": 1}").getAsJsonObject(),
                "source_id", 3L, "target_id", 1L);
        // The app hears of the offer only through the realtime marker.
        markMeeting(lunch);
        AppScreens.waitUntil("the meeting row", () -> shows("Pier lunch"));
        // Swiped to the end, the pending offer is accepted.
        swipeToTheEnd(home.findViewById(R.id.recycler_meeting_list), "Pier lunch");
        AppScreens.waitUntil("accepted", () -> "accepted".equals(stringField(lunch, "status")));
        // The accepted meeting is kept in Realm and is no longer pending.
        AppScreens.waitUntil("kept accepted", () -> stored(BackendStore.id(lunch)) != null && !stored(BackendStore.id(lunch)).isPending());
        // The swiped row comes back once answered, ready for the second swipe.
        AppScreens.waitUntil("the row back", () -> shows("Pier lunch"));
        swipeToTheEnd(home.findViewById(R.id.recycler_meeting_list), "Pier lunch");
        // Swiping an accepted meeting cancels it: gone from the store and from Realm.
        AppScreens.waitUntil("cancelled", () -> store().get("meetings", BackendStore.id(lunch)) == null && stored(BackendStore.id(lunch)) == null);
    }

    /** The realtime marker the backend leaves for a meeting of the user a few seconds later. */
    private void markMeeting(JsonObject meeting) {
        Map<String, Object> change = new HashMap<>();
        // The marker carries the meeting's id and a last_updated_at five seconds ahead of the chat
        // clock.
        change.put("id", BackendStore.id(meeting));
        change.put("last_updated_at", ChatHelper.getNowForChat() + 5);
        // push() adds a new child under user 1's meeting markers, below the app's realtime
        // database path.
        FirebaseDatabase.getInstance().getReference(home.getString(R.string.realtime_database_ref))
                .child("v4/user_dependent/1/meeting").push().setValue(change);
    }

    /** A finger drags the meeting's row across to the end. */
    private static void swipeToTheEnd(RecyclerView list, String name) {
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++)
            if (name.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.text_meeting_name)).getText())) row = list.getChildAt(i);
        long time = SystemClock.uptimeMillis();
        // The gesture runs along the middle of the row.
        float y = row.getTop() + row.getHeight() / 2f;
        // Down five pixels from the left edge.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, y, 0));
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 16, MotionEvent.ACTION_MOVE, 5 + i * list.getWidth() / 10f, y, 0));
        // Up at 176 ms, just past the list's right edge.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 176, MotionEvent.ACTION_UP, 5 + list.getWidth(), y, 0));
    }

    /** The phone's contacts as far as a save reaches them: the rows inserted. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Every inserted row's values, in insert order.
         */
        final List<ContentValues> rows = new ArrayList<>();
        /**
         * The URI of every update.
         */
        final List<Uri> updated = new ArrayList<>();
        /** Cleo is on the phone already: found by her e-mail as the contact 7, whose raw contact is 70. */
        boolean holdsCleo;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Each insert answers with a URI ending in its 1-based position, so the first insert
            // yields id 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override public boolean onCreate() { return true; }
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A null cursor means the lookup finds no contact.
            if (!holdsCleo) return null;
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            // One row: 70 for raw contact lookups and 7 for any other path, as the field's comment
            // states.
            cursor.addRow(new Object[]{uri.getPath().startsWith("/raw_contacts") ? 70L : 7L});
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            updated.add(uri);
            // Any update reports one row changed.
            return 1;
        }
    }

    @Test
    public void aConnectionIsSavedToThePhonesContacts() throws Exception {
        // Registered under the contacts authority, so the app's contact reads and writes reach
        // this provider.
        PhoneContacts contacts = Robolectric.buildContentProvider(PhoneContacts.class).create(ContactsContract.AUTHORITY).get();
        openCleosDetail();
        home.findViewById(R.id.button_save_contact).performClick();
        // The connection_contact_saved string confirms the save.
        AppScreens.waitUntil("the confirmation", () -> shows(home.getString(R.string.connection_contact_saved)));
        // Rows 1 to 3 carry the display name, job title and company; row 0 is not checked.
        assertEquals("[Cleo Diaz, Organiser, Summit Events]", Arrays.toString(new Object[]{
                contacts.rows.get(1).get(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME),
                contacts.rows.get(2).get(ContactsContract.CommonDataKinds.Organization.TITLE),
                contacts.rows.get(3).get(ContactsContract.CommonDataKinds.Organization.COMPANY)}));
    }

    /** Cleo already on the phone: only her own raw contact is updated, and the new rows go to it. */
    @Test
    public void aConnectionAlreadyInTheContactsIsUpdatedThere() throws Exception {
        PhoneContacts contacts = Robolectric.buildContentProvider(PhoneContacts.class).create(ContactsContract.AUTHORITY).get();
        // From here the lookup finds an existing contact.
        contacts.holdsCleo = true;
        // An account record of type 5 holding an address, tied to user 3.
        JsonObject email = store().add("accounts", JsonParser.parseString("{\"type_id\": 5, \"detail\": \"cleo@example.com\"}").getAsJsonObject(), "user_id", 3L);
        JsonObject cleo = store().get("users", 3L);
        // Links that account to user 3's record through its relationships.
        cleo.add("relationships", JsonParser.parseString("{\"accounts\": {\"data\": [" + BackendStore.identifier(email) + "]}}").getAsJsonObject());
        try {
            openCleosDetail();
            home.findViewById(R.id.button_save_contact).performClick();
            // The connection_contact_updated string tells that an existing contact was changed.
            AppScreens.waitUntil("the confirmation", () -> shows(home.getString(R.string.connection_contact_updated)));
        } finally {
            // Undone in finally, since the store keeps its data between tests.
            store().remove("accounts", email);
            cleo.remove("relationships");
        }
        // Only raw contact 70 was updated.
        assertEquals("[content://com.android.contacts/raw_contacts/70]", contacts.updated.toString());
        // Each inserted row goes to raw contact 70, none to a new contact.
        for (ContentValues row : contacts.rows) assertEquals(Long.valueOf(70L), row.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
    }

    /** Offline, her detail cannot load; saving her to the contacts then does nothing. */
    @Test
    public void aConnectionThatCouldNotLoadIsNotSavedToTheContacts() throws Exception {
        PhoneContacts contacts = Robolectric.buildContentProvider(PhoneContacts.class).create(ContactsContract.AUTHORITY).get();
        acceptCleo();
        // No active network from here on, so the detail opened next cannot load.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        row("Cleo Diaz").performClick();
        // The save button still shows, though the detail did not load.
        AppScreens.waitUntil("the detail", () -> visible(R.id.button_save_contact));
        // Idles the main looper for a second so the failed load, and after the click its work, run
        // before the check.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        home.findViewById(R.id.button_save_contact).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Nothing was written to the contacts.
        assertTrue(contacts.rows.isEmpty());
    }

    /** A meeting with Cleo reaches her open detail by the realtime marker alone, in the meeting's time zone. */
    @Test
    public void aMeetingChangedOnTheServerShowsInTheDetail() throws Exception {
        openCleosDetail();
        JsonObject lunch = store().add("meetings", JsonParser.parseString("{\"name\": \"Lunch\", \"start_time\": 1893488400,"
                + " \"duration\": 30, \"timezone\": \"Asia/Tokyo\", \"source_id\": 3, \"target_id\": 1}").getAsJsonObject(),
                "source_id", 3L, "target_id", 1L);
        markMeeting(lunch);
        AppScreens.waitUntil("the meeting row", () -> shows("Lunch"));
        RecyclerView meetings = home.findViewById(R.id.recycler_meeting_list);
        // start_time 1893488400 is 28800 seconds, 8 hours, after the 10:00 Tokyo start asserted as
        // 1893459600 in the proposal test, so in Asia/Tokyo it reads 18:00, shown as 6:00 PM; 30
        // minutes later gives 6:30 PM.
        assertEquals("6:00 PM", ((TextView) meetings.getChildAt(0).findViewById(R.id.text_start_time)).getText().toString());
        assertEquals("6:30 PM", ((TextView) meetings.getChildAt(0).findViewById(R.id.text_end_time)).getText().toString());
    }

    /** Ben's (2) offer to Ada, as the backend keeps it. */
    private static JsonObject offerFromBen(String name) {
        // A 15-minute offer from user 2 to user 1, with no status field.
        return store().add("meetings", JsonParser.parseString("{\"name\": \"" + name + "\", \"start_time\": 1893488400,"
                + " \"duration\": 15, \"source_id\": 2, \"target_id\": 1}").getAsJsonObject(), "source_id", 2L, "target_id", 1L);
    }

    private static Meeting stored(long meetingId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            Meeting meeting = realm.where(Meeting.class).equalTo("id", meetingId).findFirst();
            // A detached copy, usable after the Realm closes at the end of the try; null when the
            // meeting is not stored.
            return meeting == null ? null : realm.copyFromRealm(meeting);
        }
    }

    /** The rules of the Home graph's meeting interactor, which the conversation and the connection detail answer through. */
    @Test
    public void meetingsAreOfferedAnsweredAndCancelled() throws Exception {
        // The meeting interactor of the Home graph, called directly with no screen.
        MeetingInteractor meetings = HomeActivity.getHomeControllerComponent().meetingInteractor();
        await(meetings.proposeMeeting(2, "c1", "Walk", 1893488400L, 30, "Pier", "Etc/UTC").toSingleDefault(true));
        // A proposal shows in the store as pending.
        assertEquals("pending", stringField(store().first("meetings", m -> "Walk".equals(stringField(m, "name"))), "status"));
        // a declined offer is not kept here, an accepted one is
        JsonObject run = offerFromBen("Run");
        await(meetings.respondMeeting(BackendStore.id(run), false).toSingleDefault(true));
        // Declined: the record says so, and no copy is kept in Realm.
        assertEquals("declined", stringField(run, "status"));
        assertNull(stored(BackendStore.id(run)));
        long tea = BackendStore.id(offerFromBen("Tea"));
        await(meetings.respondMeeting(tea, true).toSingleDefault(true));
        // Accepted: the record says so, and Realm keeps the meeting.
        assertEquals("accepted", stringField(store().get("meetings", tea), "status"));
        assertEquals("Tea", stored(tea).getName());
        // cancelled: gone here and on the backend, and the agenda is told
        List<UpdateMeetingEvent> told = new ArrayList<>();
        // A subscriber on the presenters' event bus collects every UpdateMeetingEvent posted from
        // here on.
        BasePresenterImpl.getEventBusManager().register(new Object() {
            @Subscribe
            public void on(UpdateMeetingEvent event) {
                told.add(event);
            }
        });
        await(meetings.cancelMeeting(tea).toSingleDefault(true));
        assertNull(stored(tea));
        assertNull(store().get("meetings", tea));
        // The first event marks the meeting as removed and carries its id.
        assertTrue(told.get(0).isRemoved() && told.get(0).getObject().getId() == tea);
    }

    private static EditText firstEditText(View view) {
        // Depth-first; the first EditText found, or null.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    private static BackendStore store() {
        try {
            // IOException becomes AssertionError so callers, lambdas included, need not declare
            // it.
            return BackendServer.startDefault().store();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static JsonObject cleosConnection() {
        // The record of user 3's connection to user 1, or null once removed.
        return store().first("connections", c -> longField(c, "source_id") == 3 && longField(c, "target_id") == 1);
    }
}
