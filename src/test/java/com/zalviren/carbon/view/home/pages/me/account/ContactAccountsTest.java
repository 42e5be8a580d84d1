/*
 * Tests contact accounts against the stub backend. Before each test the sample user signs in, and
 * the account interactor is taken from Home's controller component. The UI test switches to the me
 * tab and enters edit mode, then adds a phone account, changes it and deletes it through the row's
 * edit dialog. After each step it checks the screen text, the stored account record and the
 * session's current user. The second test calls the interactor directly with a blank detail. It
 * expects an error, an unchanged session and a backend error in the analytics queue.
 */
package com.zalviren.carbon.view.home.pages.me.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zalviren.carbon.AppScreens;
import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.Account;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.zalviren.carbon.provider.network.interactor.account.AccountInteractor;
import com.zalviren.carbon.stub.backend.BackendServer;
import com.zalviren.carbon.stub.backend.BackendStore;
import com.zalviren.carbon.view.home.HomeActivity;
import com.zalviren.carbon.view.home.HomeScreensTest;
import com.zalviren.carbon.view.home.pages.me.settings.SettingsTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import io.reactivex.Single;

/** Ada's contact accounts, added, changed and deleted in the me page's edit mode. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp") // a phone's screen: Me's rows in edit mode leave room for the accounts
public class ContactAccountsTest {

    private HomeActivity home;
    private AccountInteractor accounts;
    private BackendStore store;

    @Before
    public void signIn() throws Exception {
        AppScreens.startBackend();
        store = BackendServer.startDefault().store();
        // This runs before each test, so each test starts signed in, with the page and the store
        // ready.
        home = HomeScreensTest.signInAndStart("uid-ada");
        // The interactor is taken after sign-in because it comes from Home's controller component.
        accounts = HomeActivity.getHomeControllerComponent().accountInteractor();
    }

    /** The result of the call, or its error, once the main looper has run it. */
    private static Object outcome(Single<?> call) throws InterruptedException {
        // RxJava never emits null, so a filled slot means either the success or the error callback
        // has run, and the wait can end.
        Object[] outcome = new Object[1];
        call.subscribe(result -> outcome[0] = result, error -> outcome[0] = error);
        AppScreens.waitUntil("the answer", () -> outcome[0] != null);
        return outcome[0];
    }

    private static boolean sessionHolds(String detail) {
        // This checks the app's in-memory copy of the user, not the backend, to show that the
        // session was updated as well.
        return SessionManager.getCurrentUser().getAccounts().stream().anyMatch(a -> detail.equals(a.getDetail()));
    }

    private static Account account(int typeId, String detail) {
        Account account = new Account();
        account.setTypeId(typeId);
        account.setDetail(detail);
        return account;
    }

    /** Clicks the row of the list that shows the text. */
    private static void clickRow(RecyclerView list, String text) throws InterruptedException {
        // Only the rows currently attached to the list are searched. performClick() returns true
        // only when a click listener ran, so the wait keeps retrying until a matching row is both
        // bound and clickable.
        AppScreens.waitUntil("the row " + text, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (text.contentEquals(((TextView) row.findViewById(R.id.text_account_name)).getText())) return row.performClick();
            }
            return false;
        });
    }

    private AlertDialog editDialogOf(String detail) throws InterruptedException {
        clickRow(home.findViewById(R.id.recycler_me_accounts), detail);
        // This assumes the row click has just opened an AlertDialog, which is therefore the latest
        // dialog shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void anAccountIsAddedChangedAndDeletedInMesEditMode() throws Exception {
        home.<com.google.android.material.bottomnavigation.BottomNavigationView>findViewById(R.id.bottomNavigationHome)
                .setSelectedItemId(R.id.navMe);
        AppScreens.waitUntil("the me page", () -> home.findViewById(R.id.text_me_edit).isShown());
        home.findViewById(R.id.text_me_edit).performClick();
        home.findViewById(R.id.text_me_add_account).performClick();
        AppScreens.waitUntil("the add-account screen", () -> home.findViewById(R.id.recycler_add_account_types) != null);
        // The "Phone" type is the one stored with type_id 8, as checked below.
        clickRow(home.findViewById(R.id.recycler_add_account_types), "Phone");
        home.<EditText>findViewById(R.id.edit_add_account_detail).setText("+31 20 555 0101");
        home.findViewById(R.id.btn_add_account).performClick();
        // The wait needs the add-account screen to be gone and the me page to show the new detail.
        AppScreens.waitUntil("Me with the account", () -> home.findViewById(R.id.recycler_add_account_types) == null
                && AppScreens.describe(home).contains("+31 20 555 0101"));
        // The stored account is found by its detail. The same object is read again after the
        // change and its id is used after the delete.
        JsonObject phone = store.first("accounts", a -> "+31 20 555 0101".equals(BackendStore.stringField(a, "detail")));
        assertEquals(8L, BackendStore.longField(phone, "type_id"));

        AlertDialog edit = editDialogOf("+31 20 555 0101");
        ((EditText) ((android.view.ViewGroup) edit.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("+31 20 555 0199");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppScreens.waitUntil("Me with the changed account", () -> AppScreens.describe(home).contains("+31 20 555 0199"));
        assertEquals("+31 20 555 0199", BackendStore.stringField(phone, "detail"));
        assertTrue(sessionHolds("+31 20 555 0199"));

        // The dialog's neutral button deletes the account.
        editDialogOf("+31 20 555 0199").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppScreens.waitUntil("Me without the account", () -> !AppScreens.describe(home).contains("+31 20 555 0199"));
        assertNull(store.get("accounts", BackendStore.id(phone)));
        assertFalse(sessionHolds("+31 20 555 0199"));
    }

    @Test
    public void anAccountWithoutADetailIsRefusedAndReported() throws Exception {
        int before = SessionManager.getCurrentUser().getAccounts().size();
        // A blank detail makes the call fail. The result is a Throwable rather than an Account.
        assertTrue(outcome(accounts.addAccount(account(5, " "))) instanceof Throwable);
        // The failed add leaves the session's account list at its earlier size.
        assertEquals(before, SessionManager.getCurrentUser().getAccounts().size());
        // The failed response is reported as a backend error in the analytics queue
        AppScreens.waitUntil("the reported error", () -> SettingsTest.analyticsQueue().contains("\"Backend Error\""));
    }
}
