package com.zalviren.carbon.view.home.pages.me.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter;
import com.zalviren.carbon.AppScreens;
import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.Account;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.zalviren.carbon.provider.network.interactor.account.AccountInteractor;
import com.zalviren.carbon.stub.backend.BackendServer;
import com.zalviren.carbon.stub.backend.BackendStore;
import com.zalviren.carbon.view.home.HomeActivity;
import com.zalviren.carbon.view.home.HomeScreensTest;
import com.zalviren.carbon.view.home.pages.me.account.addaccount.adapter.AccountAddAdapter;
import com.zalviren.carbon.view.home.pages.me.settings.SettingsTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;

/** Ada's contact accounts, changed through the home graph's account interactor and shown on the me page. */
@RunWith(RobolectricTestRunner.class)
public class ContactAccountsTest {

    private HomeActivity home;
    private AccountInteractor accounts;
    private BackendStore store;

    @Before
    public void signIn() throws Exception {
        AppScreens.startBackend();
        store = BackendServer.startDefault().store();
        home = HomeScreensTest.signInAndStart("uid-ada");
        accounts = HomeActivity.getHomeControllerComponent().accountInteractor();
    }

    /** The result of the call, or its error, once the main looper has run it. */
    private static Object outcome(Single<?> call) throws InterruptedException {
        Object[] outcome = new Object[1];
        call.subscribe(result -> outcome[0] = result, error -> outcome[0] = error);
        AppScreens.waitUntil("the answer", () -> outcome[0] != null);
        return outcome[0];
    }

    private static boolean sessionHolds(String detail) {
        return SessionManager.getCurrentUser().getAccounts().stream().anyMatch(a -> detail.equals(a.getDetail()));
    }

    private static Account account(int typeId, String detail) {
        Account account = new Account();
        account.setTypeId(typeId);
        account.setDetail(detail);
        return account;
    }

    /** Picks the kind of account from the rows an AccountAddAdapter shows, each named by its kind. */
    private Account pickKind(String name) {
        Account[] picked = new Account[1];
        AccountAddAdapter kinds = new AccountAddAdapter(new BaseRecyclerAdapter.ItemClickListener<Account>() {
            @Override
            public void onItemClicked(Account kind) {
                picked[0] = kind;
            }
        });
        RecyclerView list = new RecyclerView(home);
        list.setLayoutManager(new LinearLayoutManager(home));
        list.setAdapter(kinds);
        kinds.swapItems(new ArrayList<>(List.of(account(5, null), account(8, null), account(10, null))));
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.contentEquals(((TextView) row.findViewById(R.id.text_account_name)).getText())) row.performClick();
        }
        return picked[0];
    }

    @Test
    public void anAccountIsAddedShownEditedAndDeleted() throws Exception {
        Account phone = pickKind("Phone");
        phone.setDetail("+31 20 555 0101");
        phone = (Account) outcome(accounts.addAccount(phone));
        assertEquals("+31 20 555 0101", BackendStore.stringField(store.get("accounts", phone.getId()), "detail"));
        home.<com.google.android.material.bottomnavigation.BottomNavigationView>findViewById(R.id.bottomNavigationHome)
                .setSelectedItemId(R.id.navMe);
        AppScreens.waitUntil("the me page", () -> AppScreens.describe(home).contains("+31 20 555 0101"));

        phone.setDetail("+31 20 555 0199");
        outcome(accounts.updateAccount(phone));
        assertEquals("+31 20 555 0199", BackendStore.stringField(store.get("accounts", phone.getId()), "detail"));
        assertTrue(sessionHolds("+31 20 555 0199"));
        assertFalse(sessionHolds("+31 20 555 0101"));

        outcome(accounts.deleteAccount(phone).toSingleDefault(phone));
        assertNull(store.get("accounts", phone.getId()));
        assertFalse(sessionHolds("+31 20 555 0199"));
    }

    @Test
    public void anAccountWithoutADetailIsRefusedAndReported() throws Exception {
        int before = SessionManager.getCurrentUser().getAccounts().size();
        assertTrue(outcome(accounts.addAccount(account(5, " "))) instanceof Throwable);
        assertEquals(before, SessionManager.getCurrentUser().getAccounts().size());
        // The failed response is reported as a backend error in the analytics queue
        AppScreens.waitUntil("the reported error", () -> SettingsTest.analyticsQueue().contains("\"Backend Error\""));
    }
}
