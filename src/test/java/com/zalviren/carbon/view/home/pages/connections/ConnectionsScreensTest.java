package com.zalviren.carbon.view.home.pages.connections;

import static com.zalviren.carbon.stub.backend.BackendStore.longField;
import static com.zalviren.carbon.stub.backend.BackendStore.stringField;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;
import com.zalviren.carbon.AppScreens;
import com.zalviren.carbon.R;
import com.zalviren.carbon.core.CarbonApp;
import com.zalviren.carbon.dagger.core.AppComponent;
import com.zalviren.carbon.provider.network.interactor.connection.ConnectionInteractor;
import com.zalviren.carbon.stub.backend.BackendServer;
import com.zalviren.carbon.stub.backend.BackendStore;
import com.zalviren.carbon.view.home.HomeActivity;

import io.reactivex.Single;
import io.reactivex.observers.TestObserver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Connections as Ada (the sample's user 1) meets them on Home's tab 1, against the backend
 * stand-in: Cleo has sent her a connection request.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsScreensTest {

    private org.robolectric.android.controller.ActivityController<HomeActivity> homeController;
    private HomeActivity home;

    /** Home closes, so its presenters stop listening on the shared event bus. */
    @org.junit.After
    public void closeHome() {
        home.finish();
        homeController.pause().stop().destroy();
    }

    /** Ada signed in (as the welcome screen leaves her), then the app's start: Home, tab 1. */
    @Before
    public void openConnectionsTab() throws Exception {
        AppScreens.startBackend();
        // Cleo (3) has asked Ada (1) to connect; the server keeps its data between tests
        if (cleosConnection() != null) store().remove("connections", cleosConnection());
        JsonObject request = new JsonObject();
        request.addProperty("status", "pending");
        request.addProperty("source_id", 3);
        request.addProperty("target_id", 1);
        store().add("connections", request, "source_id", 3L, "target_id", 1L);
        ReflectionHelpers.setStaticField(HomeActivity.class, "homeControllerComponentHolder", null);
        signInAsAda();
        // what the splash loads before Home (its FCM step cannot run under Robolectric yet)
        ConnectionInteractor connections = HomeActivity.getHomeControllerComponent().connectionInteractor();
        await(connections.getWholeAcceptedConnectionList(false));
        await(connections.getWholeIncomingConnectionList(false));
        await(connections.getWholeOutgoingConnectionList(false));
        homeController = Robolectric.buildActivity(HomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)).setup();
        home = homeController.get();
        ((BottomNavigationView) home.findViewById(R.id.bottomNavigationHome)).setSelectedItemId(R.id.navConnections);
        AppScreens.waitUntil("the connections tab", () -> visible(R.id.image_notification));
    }

    /** Ada signed in as the welcome screen leaves her: the session holds her token and user. */
    public static void signInAsAda() throws InterruptedException {
        FirebaseAuth.getInstance().signInWithCustomToken("uid-ada");
        AppComponent app = CarbonApp.getInstance().getAppComponent();
        app.sessionManager();
        await(app.firebaseAuthInteractor().updateAccessToken(false).toSingleDefault(true));
        await(app.userInteractor().getMyself());
    }

    /** Runs the task as the app does (its callbacks come on the main looper) and waits for it. */
    public static <T> T await(Single<T> task) throws InterruptedException {
        TestObserver<T> observer = task.test();
        AppScreens.waitUntil("the task", () -> observer.values().size() + observer.errors().size() > 0);
        observer.assertNoErrors();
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
        RecyclerView list = home.findViewById(R.id.recycler_connection_list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.text_connection_name)).getText().toString().equals(name))
                return list.getChildAt(i);
        return null;
    }

    /** Cleo's request, answered from the request list: the row is a connection once accepted. */
    private void acceptCleo() throws InterruptedException {
        AppScreens.waitUntil("the request icon", () -> home.findViewById(R.id.image_notification).isActivated());
        home.findViewById(R.id.image_notification).performClick();
        AppScreens.waitUntil("the request list", () -> shows("Cleo Diaz"));
        dialog().getListView().performItemClick(null, 0, 0);
        AppScreens.waitUntil("the answer dialog", () -> dialog().getButton(DialogInterface.BUTTON_POSITIVE) != null);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppScreens.waitUntil("Cleo listed", () -> row("Cleo Diaz") != null);
    }

    @Test
    public void anIncomingRequestIsAcceptedAndTheConnectionListed() throws Exception {
        acceptCleo();
        assertEquals("accepted", stringField(cleosConnection(), "status"));
    }

    @Test
    public void searchMatchesCompanyAndHidesOthers() throws Exception {
        acceptCleo();
        SearchView search = home.findViewById(R.id.search_view);
        search.setQuery("summit", false);
        AppScreens.waitUntil("Cleo found by company", () -> row("Cleo Diaz") != null);
        search.setQuery("harbour", false);
        AppScreens.waitUntil("no match", () -> row("Cleo Diaz") == null);
    }

    @Test
    public void removingAConnectionDropsItHereAndOnTheBackend() throws Exception {
        acceptCleo();
        row("Cleo Diaz").performLongClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppScreens.waitUntil("Cleo gone", () -> row("Cleo Diaz") == null);
        assertNull(cleosConnection());
    }

    @Test
    public void connectionsAreExportedByEmail() throws Exception {
        home.findViewById(R.id.image_export).performClick();
        AppScreens.waitUntil("the email dialog", () -> dialog() != null && dialog().isShowing());
        firstEditText(dialog().getWindow().getDecorView()).setText("ada@example.com");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppScreens.waitUntil("the confirmation", () -> shows(home.getString(R.string.export_connections_success)));
        assertEquals("ada@example.com", stringField(store().list("connection_exports").get(0), "email"));
    }

    @Test
    public void aConnectionsDetailSavesBookmarkAndNoteAndOpensMessages() throws Exception {
        acceptCleo();
        row("Cleo Diaz").performClick();
        AppScreens.waitUntil("the detail", () -> visible(R.id.button_save_note) && shows("Summit Events"));
        CheckBox bookmark = home.findViewById(R.id.check_bookmark);
        bookmark.setPressed(true);
        bookmark.setChecked(true);
        ((EditText) home.findViewById(R.id.edit_note)).setText("Met at the keynote");
        home.findViewById(R.id.button_save_note).performClick();
        AppScreens.waitUntil("the note saved", () -> "Met at the keynote".equals(stringField(cleosConnection(), "note")));
        assertTrue(BackendStore.field(cleosConnection(), "is_bookmarked").getAsBoolean());
        home.findViewById(R.id.button_message).performClick();
        AppScreens.waitUntil("the messages tab", () -> ((BottomNavigationView) home.findViewById(R.id.bottomNavigationHome))
                .getSelectedItemId() == R.id.navConversations);
    }

    private static EditText firstEditText(View view) {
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
            return BackendServer.startDefault().store();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static JsonObject cleosConnection() {
        return store().first("connections", c -> longField(c, "source_id") == 3 && longField(c, "target_id") == 1);
    }
}
