/*
 * Checks, under Robolectric, what the application sets up when it is created and where the
 * launcher's splash activity sends the user in four cases: no session, a stored session, a stored
 * session whose Firebase account has signed out, and an app older than the version the backend
 * reports. The backend is started once for the class. storeSession writes a token and a user into
 * the app-wide SessionManager the way a sign-in leaves them, and launchApp starts the package's
 * launch intent through AppScreens. Each routing test confirms any dialog first, then reads the
 * activity the splash started next with AppScreens.nextStarted.
 */
package com.zalviren.carbon.view.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;
import com.zalviren.carbon.AppScreens;
import com.zalviren.carbon.R;
import com.zalviren.carbon.core.CarbonApp;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.zalviren.carbon.stub.backend.BackendServer;
import com.zalviren.carbon.view.home.HomeActivity;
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
        // Runs once before all tests, so every launch below and the backend user made in
        // storeSession find the server already answering.
        AppScreens.startBackend();
    }

    @Test
    public void appStartSetsUpTheApplication() {
        Application app = RuntimeEnvironment.getApplication();
        // The object Robolectric built from the manifest must be the one the static accessor hands
        // out; otherwise code reaching the app through CarbonApp.getInstance would see a different
        // or missing instance.
        assertSame(app, CarbonApp.getInstance());
        assertNotNull(CarbonApp.getInstance().getRealm());
        // getNotificationChannel returns null for an id that was never created, so this proves the
        // channel exists by the time the application is up.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("carbon_notifications"));
        // ENABLED is distinct from the DEFAULT state a receiver has from its manifest entry, so
        // this passes only if the app explicitly enabled ReminderReceiver at start.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, ReminderReceiver.class)));
    }

    @Test
    public void launcherWithoutSessionGoesToWelcome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent resolves to the manifest's launcher activity; the class check pins
        // that entry to the splash screen.
        Activity splash = AppScreens.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertEquals(SplashScreenActivity.class, splash.getClass());

        // Each test gets a fresh application with nothing stored, so the splash has no session to
        // route on here.
        Intent next = AppScreens.nextStarted(splash);
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * The same launch as in launcherWithoutSessionGoesToWelcome, for tests that only care where
     * the splash goes next.
     */
    private static Activity launchApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return AppScreens.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** A session as a sign-in leaves it: the Firebase account's token and a user. */
    private static SessionManager storeSession() throws Exception {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // nanoTime makes the address unique per call, so accounts created by earlier tests in the
        // same run never collide with this one.
        auth.createUserWithEmailAndPassword("user" + System.nanoTime() + "@example.com", "secret-42");
        // The backend gets a user for the same Firebase account, so the splash's checks against
        // the server find it.
        AppScreens.createBackendUser(auth.getCurrentUser(), "password");
        SessionManager session = CarbonApp.getInstance().getAppComponent().sessionManager();
        // The stored token is the account's own ID token, read back from the task's result.
        session.setToken(auth.getCurrentUser().getIdToken(false).getResult().getToken());
        User user = new User();
        user.setEmail(auth.getCurrentUser().getEmail());
        // Only the email is set on the user; launcherWithAStoredSessionGoesToHome shows this is
        // enough for the splash to route to Home.
        session.setUser(user);
        return session;
    }

    @Test
    public void launcherWithAStoredSessionGoesToHome() throws Exception {
        storeSession();
        Intent next = AppScreens.nextStarted(launchApp());
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aSessionFirebaseNoLongerKnowsIsClearedAndGoesToWelcome() throws Exception {
        SessionManager session = storeSession();
        // Signing out drops Firebase's current user but leaves the token in SessionManager, so the
        // splash sees a stored session Firebase no longer backs.
        FirebaseAuth.getInstance().signOut();
        Activity splash = launchApp();
        // The splash waits for this dialog to be confirmed before it starts the next screen.
        AppScreens.confirmDialog(splash.getString(R.string.session_not_valid_message));

        Intent next = AppScreens.nextStarted(splash);
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        // Besides routing to Welcome, the splash must clear the stored token, so a later launch
        // does not meet the same stale session again.
        assertNull(session.getToken());
    }

    @Test
    public void anOlderVersionThanTheBackendsAsksForTheUpdate() throws Exception {
        // The backend's app record is changed in place, and startDefault returns the shared
        // server, so the change is seen by every later launch in the run until it is put back.
        JsonObject app = BackendServer.startDefault().store().app();
        // A version above the one the app reports makes the splash prompt for the update.
        app.addProperty("current_android_version", "1.1.0");
        try {
            Activity splash = launchApp();
            AppScreens.confirmDialog(splash.getString(R.string.update_app_message));
            Intent store = AppScreens.nextStarted(splash);
            // Confirming the prompt opens a VIEW intent whose data is the record's play_store_url.
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals(app.get("play_store_url").getAsString(), store.getDataString());
        } finally {
            // Restored in finally so later tests do not get the update prompt, even when an
            // assertion above fails.
            app.addProperty("current_android_version", "1.0.0");
        }
    }
}
