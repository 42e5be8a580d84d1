/*
 * Robolectric tests drive the welcome screen's sign-in, sign-up, password-reset and email checks
 * by typing into fields and clicking buttons, then wait for the resulting password page, profile
 * form, message text or next activity. The backend is started once for the class, and each test
 * launches a fresh WelcomeActivity. Accounts use emails made unique by the nanosecond clock, so no
 * two tests share a user. createAccount registers a user with Firebase Auth and the backend and
 * then signs out, so the screen starts signed out. A finished sign-in is checked through the app's
 * SessionManager and the intent that opens SplashScreenActivity.
 */
package com.zalviren.carbon.view.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zalviren.carbon.AppScreens;
import com.zalviren.carbon.R;
import com.zalviren.carbon.core.CarbonApp;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.zalviren.carbon.stub.backend.BackendServer;
import com.zalviren.carbon.stub.backend.BackendStore;
import com.zalviren.carbon.view.splash.SplashScreenActivity;
import com.zalviren.carbon.view.welcome.info.UserInfoFragment;
import com.zalviren.carbon.view.welcome.password.PasswordFragment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Signing in from the welcome screen, as a user does it, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    /**
     * Shared by createAccount and the tests, so the password typed on the page matches the one the
     * account was created with.
     */
    private static final String PASSWORD = "secret-42";

    private WelcomeActivity welcome;

    /**
     * Runs once for the whole class, before the first openWelcome.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        AppScreens.startBackend();
    }

    @Before
    public void openWelcome() throws Exception {
        // Launched again before each test, so typed text, fragments and started intents don't
        // carry over between tests.
        welcome = (WelcomeActivity) AppScreens.launch(new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class));
    }

    private static String newEmail() {
        return "user" + System.nanoTime() + "@example.com";
    }

    private void createAccount(String email) throws Exception {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // A one-element array lets the lambda set a flag, since a local captured by a lambda must
        // be effectively final; waitUntil polls it until the Firebase task completes, whether it
        // succeeded or failed.
        boolean[] done = new boolean[1];
        auth.createUserWithEmailAndPassword(email, PASSWORD).addOnCompleteListener(task -> done[0] = true);
        AppScreens.waitUntil("the account", () -> done[0]);
        // Must run before signOut below, because it reads the user that the account creation
        // signed in.
        AppScreens.createBackendUser(auth.getCurrentUser(), "password");
        // Signing out means the test has to sign in again through the screen.
        auth.signOut();
    }

    private <F extends Fragment> F continueWithEmail(String email, Class<F> page) throws Exception {
        welcome.<TextView>findViewById(R.id.textInputEmail).setText(email);
        welcome.<Button>findViewById(R.id.btnContinue).performClick();
        // The page class names the fragment the flow should reach; in these tests it is
        // PasswordFragment for both known and new emails.
        return waitForPage(page);
    }

    private <F extends Fragment> F waitForPage(Class<F> page) throws Exception {
        // Polls until a fragment of that class has a view, using the class's simple name in
        // waitUntil's message, then looks the fragment up again because the lambda gives only a
        // boolean.
        AppScreens.waitUntil(page.getSimpleName(), () -> find(page) != null);
        return find(page);
    }

    private <F extends Fragment> F find(Class<F> page) {
        for (Fragment fragment : welcome.getSupportFragmentManager().getFragments()) {
            // A fragment counts only once its view exists, so callers can call requireView on the
            // result without it throwing.
            if (page.isInstance(fragment) && fragment.getView() != null) return page.cast(fragment);
        }
        return null;
    }

    private void submitPassword(PasswordFragment page, String password) {
        page.requireView().<TextView>findViewById(R.id.textInputPassword).setText(password);
        page.requireView().<Button>findViewById(R.id.btnPassword).performClick();
    }

    @Test
    public void signInWithEmailAndPassword() throws Exception {
        String email = newEmail();
        createAccount(email);

        PasswordFragment page = continueWithEmail(email, PasswordFragment.class);
        // An existing account labels the button sign_in; signUpCreatesTheUserFromTheProfileForm
        // checks that the same button reads sign_up for a new email.
        assertEquals(welcome.getString(R.string.sign_in), page.requireView().<Button>findViewById(R.id.btnPassword).getText().toString());
        submitPassword(page, PASSWORD);

        Intent next = AppScreens.nextStarted(welcome);
        assertEquals(SplashScreenActivity.class.getName(), next.getComponent().getClassName());
        SessionManager session = CarbonApp.getInstance().getAppComponent().sessionManager();
        // A non-empty token and a user in the session show that the sign-in reached the app's
        // session, not only Firebase.
        assertFalse(session.getToken().isEmpty());
        assertNotNull(session.getUser());
    }

    @Test
    public void wrongPasswordKeepsThePasswordPage() throws Exception {
        String email = newEmail();
        createAccount(email);

        PasswordFragment page = continueWithEmail(email, PasswordFragment.class);
        submitPassword(page, "wrong-password");
        // The Firebase stand-in's message for a wrong password, shown as the error snackbar
        AppScreens.waitUntil("the error", () -> AppScreens.describe(welcome).contains("The password is invalid"));

        // No activity was started and the password page is still shown, so a failed sign-in stays
        // on this screen.
        assertNull(shadowOf(welcome).getNextStartedActivity());
        assertNotNull(find(PasswordFragment.class));
    }

    @Test
    public void signUpCreatesTheUserFromTheProfileForm() throws Exception {
        String email = newEmail();
        // createAccount is not called, so the email is new and the password page offers sign_up.
        PasswordFragment page = continueWithEmail(email, PasswordFragment.class);
        assertEquals(welcome.getString(R.string.sign_up), page.requireView().<Button>findViewById(R.id.btnPassword).getText().toString());
        submitPassword(page, PASSWORD);

        UserInfoFragment form = waitForPage(UserInfoFragment.class);
        form.requireView().<TextView>findViewById(R.id.textInputFirstName).setText("Ada");
        form.requireView().<TextView>findViewById(R.id.textInputLastName).setText("Lovelace");
        form.requireView().<Button>findViewById(R.id.btnUserInfo).performClick();

        Intent next = AppScreens.nextStarted(welcome);
        assertEquals(SplashScreenActivity.class.getName(), next.getComponent().getClassName());
        SessionManager session = CarbonApp.getInstance().getAppComponent().sessionManager();
        assertEquals(email, session.getUser().getEmail());
        assertEquals("Ada", session.getUser().getFirstName());
        // The user the backend stored must carry this device's messaging token under
        // notification_key, so sign-up has to send it along with the profile.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), BackendStore.stringField(BackendServer.startDefault()
                .store().get("users", session.getUser().getId()), "notification_key"));
    }

    @Test
    public void resetPasswordSendsTheEmail() throws Exception {
        String email = newEmail();
        createAccount(email);

        PasswordFragment page = continueWithEmail(email, PasswordFragment.class);
        // The forgot-password control is read as a TextView, because only a click is needed.
        page.requireView().<TextView>findViewById(R.id.btnForgotPassword).performClick();

        // The expected message puts the email into the string resource, so it matches only the
        // address used in this test.
        String sent = welcome.getString(R.string.reset_password_sent_message, email);
        AppScreens.waitUntil("the reset message", () -> AppScreens.describe(welcome).contains(sent));
    }

    @Test
    public void invalidEmailShowsTheErrorAndStays() throws Exception {
        welcome.<TextView>findViewById(R.id.textInputEmail).setText("not-an-email");
        welcome.<Button>findViewById(R.id.btnContinue).performClick();
        // Idling the main looper runs the queued work, so the validation error is set before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        TextInputLayout layout = welcome.findViewById(R.id.textInputLayoutEmail);
        // String.valueOf turns a null error into "null", so a missing error fails the comparison
        // instead of throwing.
        assertEquals(welcome.getString(R.string.valid_email_error), String.valueOf(layout.getError()));
        assertNull(find(PasswordFragment.class));
    }

    @Test
    public void continueNeedsAnEmail() {
        Button btnContinue = welcome.findViewById(R.id.btnContinue);
        // The field is empty at launch, so the button starts disabled; one character enables it
        // and clearing the field disables it again, with no check of the address at this step.
        assertFalse(btnContinue.isEnabled());
        welcome.<TextView>findViewById(R.id.textInputEmail).setText("a");
        assertTrue(btnContinue.isEnabled());
        welcome.<TextView>findViewById(R.id.textInputEmail).setText("");
        assertFalse(btnContinue.isEnabled());
    }
}
