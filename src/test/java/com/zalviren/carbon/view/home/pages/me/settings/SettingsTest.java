/*
 * Tests the settings page reached from the me tab, with the stub backend started before each test.
 * openSettings signs in a user and switches to the me tab. It waits for a given text, opens the
 * settings fragment and drops one started activity. The tests cover the version label and legal
 * link, and a negative rate-us answer that stores a review. They also cover feedback through
 * Intercom, the system language settings and log-out. The rest cover account deletion: kept when
 * the LinkedIn check yields no user, done for a password account, and refused for another Google
 * email or a wrong password.
 */
package com.zalviren.carbon.view.home.pages.me.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.bugsnag.android.Breadcrumb;
import com.bugsnag.android.BreadcrumbType;
import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.OnBreadcrumbCallback;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.gson.JsonObject;
import com.segment.analytics.Analytics;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.zalviren.carbon.AppScreens;
import com.zalviren.carbon.R;
import com.zalviren.carbon.core.CarbonApp;
import com.zalviren.carbon.stub.backend.BackendServer;
import com.zalviren.carbon.stub.backend.BackendStore;
import com.zalviren.carbon.view.home.HomeActivity;
import com.zalviren.carbon.view.home.HomeScreensTest;
import com.zalviren.carbon.view.splash.SplashScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The "me" tab and its settings page, for the sample user Ada signed in from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Set by openSettings and used by the later steps of each test.
     */
    private HomeActivity home;
    /**
     * Set once the fragment and its view exist, so click() can call requireView().
     */
    private SettingsFragment settings;

    @Before
    public void startBackend() throws Exception {
        AppScreens.startBackend();
    }

    /** Opens the settings from the me tab of the account, once the me page shows the text. */
    private void openSettings(String uid, String shows) throws Exception {
        // The me page is matched on the text given by the caller. A new account has no known
        // display name, so the deletion tests wait for the settings title instead.
        home = HomeScreensTest.signInAndStart(uid);
        home.<com.google.android.material.bottomnavigation.BottomNavigationView>findViewById(R.id.bottomNavigationHome)
                .setSelectedItemId(R.id.navMe);
        AppScreens.waitUntil("the me page", () -> AppScreens.describe(home).contains(shows));
        home.findViewById(R.id.text_me_settings).performClick();
        AppScreens.waitUntil("the settings", () -> (settings = (SettingsFragment) home.getSupportFragmentManager()
                .findFragmentByTag("SettingsFragment")) != null && settings.getView() != null);
        shadowOf(home).getNextStartedActivity(); // the start's own screens
    }

    private void click(int id) throws InterruptedException {
        settings.requireView().findViewById(id).performClick();
        AppScreens.waitUntil("the click", () -> true);
    }

    @Test
    public void settingsShowTheVersionAndOpenTheLegalText() throws Exception {
        openSettings("uid-ada", "Ada Byron");
        assertTrue(((TextView) settings.requireView().findViewById(R.id.text_version)).getText().toString().startsWith("Version"));
        click(R.id.text_legal);
        Intent[] legal = new Intent[1];
        // The legal link is started from the application context, so the application's shadow is
        // polled rather than the activity's.
        AppScreens.waitUntil("the browser", () -> (legal[0] = shadowOf(CarbonApp.getInstance()).getNextStartedActivity()) != null);
        // The opened URL must equal the string resource.
        assertEquals(home.getString(R.string.settings_legal_url), legal[0].getDataString());
    }

    @Test
    public void rateUsAnsweredNoSendsTheReviewWithoutOpeningTheStore() throws Exception {
        openSettings("uid-ada", "Ada Byron");
        BackendStore store = BackendServer.startDefault().store();
        // The count is taken before the click, so the new review sits at index reviews in the
        // list.
        int reviews = store.list("reviews").size();
        click(R.id.text_rate_us);
        // The negative button is the "no" answer, which should send the review without opening the
        // store.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppScreens.waitUntil("the review", () -> store.list("reviews").size() == reviews + 1);
        JsonObject review = BackendStore.attributes(store.list("reviews").get(reviews)).getAsJsonObject("review");
        assertEquals("rate-us", review.get("trigger_type").getAsString());
        assertFalse(review.get("positive").getAsBoolean());
        // Gson's get returns null only when the key is absent, so the review must carry no
        // event_id at all.
        assertNull(review.get("event_id"));
        // A null next activity means no store page was opened.
        assertNull(shadowOf(CarbonApp.getInstance()).getNextStartedActivity());
    }

    @Test
    public void feedbackOpensTheMessenger() throws Exception {
        openSettings("uid-ada", "Ada Byron");
        // The log is cleared so that only logs written after the click are searched.
        ShadowLog.clear();
        click(R.id.text_feedback);
        assertTrue(ShadowLog.getLogsForTag("Intercom").stream().anyMatch(log -> log.msg.startsWith("displayMessenger")));
    }

    @Test
    public void languageOpensTheSystemLanguageSettings() throws Exception {
        openSettings("uid-ada", "Ada Byron");
        click(R.id.frame_language);
        assertEquals(Settings.ACTION_LOCALE_SETTINGS, AppScreens.nextStarted(home).getAction());
    }

    @Test
    public void logOutClearsTheSessionAndStartsOver() throws Exception {
        openSettings("uid-ada", "Ada Byron");
        click(R.id.text_log_out);
        Intent next = AppScreens.nextStarted(home);
        assertEquals(SplashScreenActivity.class.getName(), next.getComponent().getClassName());
        assertNull(CarbonApp.getInstance().getAppComponent().sessionManager().getUser());
        // Launching the splash screen with no user leads to the welcome screen.
        Intent welcome = AppScreens.nextStarted(AppScreens.launch(next));
        assertTrue(welcome.getComponent().getClassName().endsWith("WelcomeActivity"));
        // The analytics client queues the action on the device until it can send it
        AppScreens.waitUntil("the tracked log-out", () -> analyticsQueue().contains("\"Logged Out\""));
        // once for the one log out, and the analytics client no longer knows the user
        assertEquals(1, analyticsQueue().split("\"Logged Out\"", -1).length - 1);
        assertNull(Analytics.with(home).getAnalyticsContext().traits().userId());
    }

    /** What the analytics client has queued on the device. */
    public static String analyticsQueue() {
        StringBuilder queued = new StringBuilder();
        File[] files = CarbonApp.getInstance().getDir("segment-disk-queue", 0).listFiles();
        for (File file : files == null ? new File[0] : files) {
            try {
                queued.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return queued.toString();
    }

    @Test
    public void anAccountWhoseSignInCannotBeCheckedAgainIsKept() throws Exception {
        openSettings("uid-ada", "Ada Byron");
        BackendServer.startDefault().linkedIn().signIn(null); // nobody signs in at LinkedIn
        click(R.id.text_delete_account);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refusal names LinkedIn as the provider whose sign-in could not be checked.
        AppScreens.waitUntil("the refusal", () -> AppScreens.describe(home).contains(home.getString(R.string.retrieving_from_provider_error, "LinkedIn")));
        assertNull(shadowOf(home).getNextStartedActivity());
        // User 1 is still stored, so nothing was deleted.
        assertNotNull(BackendServer.startDefault().store().get("users", 1));
    }

    /** Makes a Firebase account that signs in with the method and its backend user, as a sign-up would, and its uid. */
    private static String newAccount(boolean password, String email) throws Exception {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // The email extra is what getSignedInAccountFromIntent turns into a Google account. That
        // account's id token becomes the credential used to sign in.
        Intent google = new Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, email);
        // "secret1" is the password the successful deletion test gives again.
        FirebaseUser account = (password ? auth.createUserWithEmailAndPassword(email, "secret1") : auth.signInWithCredential(
                GoogleAuthProvider.getCredential(GoogleSignIn.getSignedInAccountFromIntent(google).getResult().getIdToken(), null)))
                .getResult().getUser();
        // The provider string recorded with the backend user is "password" or "google.com",
        // matching how the account signs in.
        AppScreens.createBackendUser(account, password ? "password" : "google.com");
        return account.getUid();
    }

    private AlertDialog confirmDeletion() throws Exception {
        // This uses the uid field, so each deletion test must set uid first. The settings title is
        // what the me page is waited on.
        openSettings(uid, CarbonApp.getInstance().getString(R.string.settings_title));
        click(R.id.text_delete_account);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return question;
    }

    /**
     * Set by each deletion test before confirmDeletion() reads it.
     */
    private String uid;

    @Test
    public void aPasswordAccountIsDeletedOnceItsPasswordIsGivenAgain() throws Exception {
        uid = newAccount(true, "grace@example.com");
        AlertDialog question = confirmDeletion();
        AlertDialog[] prompt = new AlertDialog[1];
        // The wait ends once the latest dialog is no longer the confirmation question, which means
        // the password prompt has opened.
        AppScreens.waitUntil("the password prompt", () -> (prompt[0] = ShadowAlertDialog.getLatestAlertDialog()) != question);
        ((EditText) shadowOf(prompt[0]).getView()).setText("secret1");
        prompt[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = AppScreens.nextStarted(home);
        assertEquals(SplashScreenActivity.class.getName(), next.getComponent().getClassName());
        // No sign-in methods remain for the email, so the Firebase account was deleted.
        assertTrue(FirebaseAuth.getInstance().fetchSignInMethodsForEmail("grace@example.com").getResult().getSignInMethods().isEmpty());
        // No backend user carries the uid any more.
        assertNull(BackendServer.startDefault().store().first("users", u -> uid.equals(BackendStore.stringField(u, "uid"))));
        assertNull(CarbonApp.getInstance().getAppComponent().sessionManager().getUser());
        assertTrue(AppScreens.nextStarted(AppScreens.launch(next)).getComponent().getClassName().endsWith("WelcomeActivity"));
    }

    @Test
    public void anotherGoogleAccountOnTheCheckIsRefused() throws Exception {
        uid = newAccount(false, "grace@example.com");
        confirmDeletion();
        Intent[] chooser = new Intent[1];
        // The deletion check starts the Google sign-in to confirm the account.
        AppScreens.waitUntil("the Google sign-in", () -> (chooser[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, chooser[0].getAction());
        // The answer carries a different email from the one the account signed up with.
        shadowOf(home).receiveResult(chooser[0], Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, "someone@example.com"));
        AppScreens.waitUntil("the refusal", () -> AppScreens.describe(home).contains(
                home.getString(R.string.settings_delete_account_correct_email_error, "grace@example.com")));
        // The refused check leaves the backend user in place.
        assertNotNull(BackendServer.startDefault().store().first("users", u -> uid.equals(BackendStore.stringField(u, "uid"))));
    }

    @Test
    public void aWrongPasswordIsRefusedAndLeftForTheErrorReport() throws Exception {
        uid = newAccount(true, "grace@example.com");
        // A list that accepts adds from any thread while the stream below reads it.
        List<Breadcrumb> reported = new CopyOnWriteArrayList<>();
        OnBreadcrumbCallback collect = reported::add;
        Bugsnag.addOnBreadcrumb(collect);
        try {
            AlertDialog question = confirmDeletion();
            AlertDialog[] prompt = new AlertDialog[1];
            AppScreens.waitUntil("the password prompt", () -> (prompt[0] = ShadowAlertDialog.getLatestAlertDialog()) != question);
            ((EditText) shadowOf(prompt[0]).getView()).setText("guessed");
            prompt[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppScreens.waitUntil("the refusal", () -> AppScreens.describe(home).contains("The password is invalid"));
            assertTrue(reported.stream().anyMatch(crumb -> crumb.getType() == BreadcrumbType.ERROR
                    && crumb.getMessage().contains("FirebaseAuthInvalidCredentialsException")));
        } finally {
            // The callback is removed even on failure, so it does not keep collecting after this
            // test.
            Bugsnag.removeOnBreadcrumb(collect);
        }
        // The reports name the signed-in user, as the start set them
        assertEquals(String.valueOf(CarbonApp.getInstance().getAppComponent().sessionManager().getUser().getId()), Bugsnag.getUser().getId());
        // No activity is started after the refusal.
        assertNull(shadowOf(home).getNextStartedActivity());
        // One sign-in method is left for the email, so the Firebase account was kept.
        assertEquals(1, FirebaseAuth.getInstance().fetchSignInMethodsForEmail("grace@example.com").getResult().getSignInMethods().size());
    }
}
