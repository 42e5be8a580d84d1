package com.zalviren.carbon.view.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.zalviren.carbon.AppScreens;
import com.zalviren.carbon.core.CarbonApp;
import com.zalviren.carbon.provider.service.reminder.ReminderReceiver;
import com.zalviren.carbon.view.welcome.WelcomeActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: the application from the manifest, then the launcher's routing. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        AppScreens.startBackend();
    }

    @Test
    public void appStartSetsUpTheApplication() {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(app, CarbonApp.getInstance());
        assertNotNull(CarbonApp.getInstance().getRealm());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("carbon_notifications"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, ReminderReceiver.class)));
    }

    @Test
    public void launcherWithoutSessionGoesToWelcome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity splash = AppScreens.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertEquals(SplashScreenActivity.class, splash.getClass());

        Intent next = AppScreens.nextStarted(splash);
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
    }
}
