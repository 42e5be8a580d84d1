package com.zalviren.carbon.view.home.pages.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.drarerex.frame.TestFrameApp;
import com.drarerex.frame.provider.manager.OpenUriProvider;
import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.Account;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.zalviren.carbon.view.home.pages.me.settings.SettingsFragment;
import com.zalviren.carbon.view.home.pages.me.settings.SettingsFragment_MembersInjector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestFrameApp.class)
public class MeFragmentTest {

    @Test
    public void meShowsTheUserAndTheirAccountsAndOpensSettings() {
        User user = new User();
        user.setFirstName("Ada");
        user.setLastName("Lovelace");
        Account site = new Account();
        site.setTypeId(10);
        site.setDetail("ada.example.org");
        user.setAccounts(List.of(site));
        new SessionManager(null).setUser(user);
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MeFragment()).commitNow();

        assertEquals("Ada Lovelace", ((TextView) activity.findViewById(R.id.text_me_name)).getText().toString());
        RecyclerView accounts = activity.findViewById(R.id.recycler_me_accounts);
        accounts.measure(0, 0);
        accounts.layout(0, 0, 1000, 1000);
        accounts.getChildAt(0).performClick();
        assertEquals("https://ada.example.org", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.text_me_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("SettingsFragment");
        assertTrue(((TextView) settings.requireView().findViewById(R.id.text_version)).getText().toString().startsWith("Version"));
        SettingsFragment_MembersInjector.injectOpenUriProvider(settings, new OpenUriProvider(activity));
        settings.requireView().findViewById(R.id.text_legal).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Intent legal = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.settings_legal_url), legal.getDataString());
    }
}
