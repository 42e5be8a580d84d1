/*
 * Drives WelcomeActivity's sign-in with Google, Facebook, LinkedIn and single sign-on, and the
 * profile form's photo choices, with the backend started once for the class and a fresh Welcome
 * launched before each test. Providers that open a screen for a result are answered by answer,
 * which hands the activity a result as that screen would; the LinkedIn member is set on the
 * backend server beforehand, and SSO goes through the web page's JavaScript bridge. New accounts
 * land on UserInfoFragment, found by waitForPage; submitting it through signUpFromTheForm must end
 * at the splash screen, and signedIn reads the user SessionManager then holds.
 */
package com.zalviren.carbon.view.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;
import com.zalviren.carbon.AppScreens;
import com.zalviren.carbon.R;
import com.zalviren.carbon.core.CarbonApp;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.stub.backend.BackendServer;
import com.zalviren.carbon.stub.backend.BackendStore;
import com.zalviren.carbon.view.home.HomeActivity;
import com.zalviren.carbon.view.splash.SplashScreenActivity;
import com.zalviren.carbon.view.welcome.info.UserInfoFragment;
import com.zalviren.carbon.view.welcome.password.PasswordFragment;
import com.zalviren.carbon.view.welcome.sso.SingleSignOnWebViewFragment;
import com.drarerex.imagepicker.PickerActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** The welcome screen's sign-in methods besides the password, through the providers' stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ProviderSignInTest {

    private WelcomeActivity welcome;

    @BeforeClass
    public static void startBackend() throws Exception {
        AppScreens.startBackend();
    }

    @Before
    public void openWelcome() throws Exception {
        welcome = (WelcomeActivity) AppScreens.launch(new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class));
    }

    private static String newEmail() {
        // nanoTime keeps addresses unique within the run, so each test signs up an account no
        // earlier test created.
        return "user" + System.nanoTime() + "@example.com";
    }

    /**
     * Waits until a fragment of the type has a view; when several match, the last one in the
     * manager's list wins. The wait times out if the page never appears.
     */
    private <F extends Fragment> F waitForPage(Class<F> page) throws Exception {
        Fragment[] found = new Fragment[1];
        AppScreens.waitUntil(page.getSimpleName(), () -> {
            for (Fragment fragment : welcome.getSupportFragmentManager().getFragments()) {
                if (page.isInstance(fragment) && fragment.getView() != null) found[0] = fragment;
            }
            return found[0] != null;
        });
        return page.cast(found[0]);
    }

    /** Answers the screen the activity started for a result, as the provider's own screen would. */
    private static void answer(Activity activity, Intent data) throws Exception {
        // Waits until the activity has started something for a result, then delivers RESULT_OK
        // with data for that request.
        ShadowActivity shadow = shadowOf(activity);
        AppScreens.waitUntil("the provider's screen", () -> shadow.peekNextStartedActivityForResult() != null);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        // startActivityForResult is also recorded among plainly started activities; popping it
        // here keeps the next nextStarted call from returning the provider's screen.
        shadow.getNextStartedActivity();
    }

    private User signUpFromTheForm() throws Exception {
        UserInfoFragment form = waitForPage(UserInfoFragment.class);
        // Only the first name is typed; the other fields keep whatever the provider filled in.
        form.requireView().<TextView>findViewById(R.id.textInputFirstName).setText("Grace");
        form.requireView().<Button>findViewById(R.id.btnUserInfo).performClick();
        return signedIn();
    }

    private User signedIn() throws Exception {
        Intent next = AppScreens.nextStarted(welcome);
        // A finished sign-in hands over to the splash screen rather than going to Home directly.
        assertEquals(SplashScreenActivity.class.getName(), next.getComponent().getClassName());
        return CarbonApp.getInstance().getAppComponent().sessionManager().getUser();
    }

    @Test
    public void theScreenOffersTheEmailAndTheSocialProviders() {
        String shown = AppScreens.describe(welcome);
        for (String button : new String[]{"Continue", "Continue with Facebook", "Continue with LinkedIn", "Continue with Google"}) {
            assertTrue(button, shown.contains(button));
        }
        // The SSO button exists in the layout but is not shown on this screen.
        assertFalse(welcome.findViewById(R.id.btnSso).isShown());
    }

    @Test
    public void googleSignsUpANewAccountThroughTheProfileForm() throws Exception {
        String email = newEmail();
        welcome.findViewById(R.id.btnGoogle).performClick();
        // Google's result carries the email and display name the form is filled from.
        answer(welcome, new Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, email).putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Grace Hopper"));

        User user = signUpFromTheForm();
        assertEquals(email, user.getEmail());
        assertEquals("Grace", user.getFirstName());
    }

    @Test
    public void aNewFacebookUserSignsUpThroughTheProfileFormAndReachesHome() throws Exception {
        String email = newEmail();
        welcome.findViewById(R.id.btnFacebook).performClick();
        answer(welcome, new Intent().putExtra(LoginManager.EXTRA_TOKEN, "fb-" + System.nanoTime())
                .putExtra(LoginManager.EXTRA_USER_ID, "42").putExtra(LoginManager.EXTRA_EMAIL, email)
                .putExtra(LoginManager.EXTRA_FIRST_NAME, "Frank").putExtra(LoginManager.EXTRA_LAST_NAME, "Lloyd"));

        UserInfoFragment form = waitForPage(UserInfoFragment.class);
        // Facebook's last name is prefilled on the form.
        assertEquals("Lloyd", form.requireView().<TextView>findViewById(R.id.textInputLastName).getText().toString());
        User user = signUpFromTheForm();
        assertEquals(email, user.getEmail());
        // The full name joins the first name typed on the form with the last name the provider
        // gave.
        assertEquals("Grace Lloyd", user.getFullName());
        // With the new session stored, the splash routes to Home.
        Activity home = AppScreens.launch(AppScreens.nextStarted(AppScreens.launch(new Intent(welcome, SplashScreenActivity.class))));
        assertEquals(HomeActivity.class, home.getClass());
    }

    /** The member signed in at LinkedIn's stand-in. */
    private static void linkedInMember(String id, String email) throws Exception {
        JsonObject member = new JsonObject();
        member.addProperty("id", id);
        member.addProperty("localizedFirstName", "Lin");
        member.addProperty("localizedLastName", "Kovac");
        member.addProperty("emailAddress", email);
        member.addProperty("picture", "https://example.com/linkedin/" + id + ".jpg");
        BackendServer.startDefault().linkedIn().signIn(member);
    }

    @Test
    public void aNewLinkedInMemberSignsUpThroughTheProfileForm() throws Exception {
        String email = newEmail();
        String id = "li-" + System.nanoTime();
        linkedInMember(id, email);
        welcome.findViewById(R.id.btnLinkedin).performClick();

        UserInfoFragment form = waitForPage(UserInfoFragment.class);
        assertEquals("Kovac", form.requireView().<TextView>findViewById(R.id.textInputLastName).getText().toString());
        User user = signUpFromTheForm();
        assertEquals(email, user.getEmail());
        assertEquals("Grace Kovac", user.getFullName());
        assertEquals("https://example.com/linkedin/" + id + ".jpg", user.getPictureUrl());
        JsonObject stored = BackendServer.startDefault().store().get("users", user.getId());
        // The backend stores the LinkedIn member id as the user's uid.
        assertEquals(id, BackendStore.stringField(stored, "uid"));
    }

    @Test
    public void aKnownLinkedInMemberIsSignedInAtOnce() throws Exception {
        // Lin signs up with her title and company, reaches Home and logs out in the settings
        linkedInMember("li-" + System.nanoTime(), newEmail());
        welcome.findViewById(R.id.btnLinkedin).performClick();
        UserInfoFragment form = waitForPage(UserInfoFragment.class);
        form.requireView().<TextView>findViewById(R.id.textInputTitle).setText("Engineer");
        form.requireView().<TextView>findViewById(R.id.textInputCompany).setText("Harbour Labs");
        // The signed-up user's id, compared with the one the second LinkedIn sign-in returns.
        long id = signUpFromTheForm().getId();
        HomeActivity home = (HomeActivity) AppScreens.launch(AppScreens.nextStarted(AppScreens.launch(new Intent(welcome, SplashScreenActivity.class))));
        AppScreens.waitUntil("the first tab", () -> home.getSupportFragmentManager().findFragmentById(R.id.frameHomeContainer) != null);
        home.<BottomNavigationView>findViewById(R.id.bottomNavigationHome).setSelectedItemId(R.id.navMe);
        // each tap lands once its page is there
        AppScreens.waitUntil("the me page", () -> home.findViewById(R.id.text_me_settings).performClick());
        AppScreens.waitUntil("the log out", () -> home.findViewById(R.id.text_log_out).performClick());
        // Logging out starts an activity that in turn starts Welcome, which becomes the screen for
        // the second sign-in.
        welcome = (WelcomeActivity) AppScreens.launch(AppScreens.nextStarted(AppScreens.launch(AppScreens.nextStarted(home))));

        // LinkedIn again: Home at once, with the profile she saved
        welcome.findViewById(R.id.btnLinkedin).performClick();
        // A known member skips the profile form: signedIn is reached straight from the button.
        User user = signedIn();
        assertEquals(id, user.getId());
        assertEquals("Engineer", user.getTitle());
        assertEquals("Harbour Labs", user.getCompany());
        assertEquals(HomeActivity.class, AppScreens.launch(AppScreens.nextStarted(AppScreens.launch(new Intent(welcome, SplashScreenActivity.class)))).getClass());
    }

    @Test
    public void aCancelledLinkedInSignInIsShown() throws Exception {
        // A null member makes LinkedIn's sign-in fail, and the error message names the provider.
        BackendServer.startDefault().linkedIn().signIn(null);
        welcome.findViewById(R.id.btnLinkedin).performClick();
        AppScreens.waitUntil("the refusal", () ->
                AppScreens.describe(welcome).contains(welcome.getString(R.string.retrieving_from_provider_error, "LinkedIn")));
    }

    /** The SSO page hands the user back with the custom token. */
    private void signInWithSso(String email, String token) throws Exception {
        // Starts SSO from the presenter, not a button, and waits for the page's web view.
        welcome.getPresenterWelcome().signInWithSso();
        WebView page = waitForPage(SingleSignOnWebViewFragment.class).getWebView();
        SingleSignOnWebViewFragment.SingleSignOnWebAppInterface bridge =
                (SingleSignOnWebViewFragment.SingleSignOnWebAppInterface) shadowOf(page).getJavascriptInterface("Android");
        // The JSON is built by concatenation, so email and token must hold no quotes or
        // backslashes.
        bridge.onTokenReceived("{\"uid\":\"sso-1\",\"email\":\"" + email + "\",\"token\":\"" + token + "\"}");
    }

    @Test
    public void singleSignOnTakesTheUserThePageHandsBack() throws Exception {
        String email = newEmail();
        String token = "sso-" + System.nanoTime();
        signInWithSso(email, token);
        User user = signUpFromTheForm();
        assertEquals(email, user.getEmail());

        // Back after a log out, the user is known: signed in at once
        FirebaseAuth.getInstance().signOut();
        welcome = (WelcomeActivity) AppScreens.launch(new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class));
        signInWithSso(email, token);
        // The second SSO sign-in with the same email and token returns the user created the first
        // time.
        assertEquals(user.getId(), signedIn().getId());
    }

    @Test
    public void theLinkedInPhotoIsSetOnTheProfileForm() throws Exception {
        String id = "li-" + System.nanoTime();
        linkedInMember(id, newEmail());
        UserInfoFragment form = openProfileForm();
        form.requireView().<View>findViewById(R.id.imageUserPhoto).performClick();
        // The photo chooser's fourth option; the assertions show it takes the LinkedIn picture
        // without starting a picker.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(3);

        // Glide takes the photo on the main thread only: its request on the view shows it loading
        ImageView photo = form.requireView().findViewById(R.id.imageUserPhoto);
        AppScreens.waitUntil("the photo", () -> photo.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) != null);
        // photoUrl is a private field of the form, read by reflection.
        assertEquals("https://example.com/linkedin/" + id + ".jpg", ReflectionHelpers.getField(form, "photoUrl"));
    }

    /** A new account's profile form, after the password page. */
    private UserInfoFragment openProfileForm() throws Exception {
        // A new email goes through the password page, which leads to the profile form.
        welcome.<TextView>findViewById(R.id.textInputEmail).setText(newEmail());
        welcome.findViewById(R.id.btnContinue).performClick();
        PasswordFragment password = waitForPage(PasswordFragment.class);
        password.requireView().<TextView>findViewById(R.id.textInputPassword).setText("secret-42");
        password.requireView().findViewById(R.id.btnPassword).performClick();
        return waitForPage(UserInfoFragment.class);
    }

    /** Taps the photo and the option, and runs the picker the form starts. */
    private Activity choosePhoto(UserInfoFragment form, int option) throws Exception {
        form.requireView().<View>findViewById(R.id.imageUserPhoto).performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(choice.getListView()).performItemClick(option);
        // Each photo option other than the LinkedIn one opens the library's PickerActivity, which
        // the helper then launches.
        Intent picker = AppScreens.nextStarted(welcome);
        assertEquals(PickerActivity.class.getName(), picker.getComponent().getClassName());
        return AppScreens.launch(picker);
    }

    @Test
    public void aPhotoFromTheLibraryIsUploadedForTheProfile() throws Exception {
        UserInfoFragment form = openProfileForm();
        // A gallery on the device, and the permission to read what it hands back
        ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Pick");
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        // Registers an activity answering GET_CONTENT for images, so the picker's library intent
        // resolves on the device.
        shadowOf(welcome.getPackageManager()).addActivityIfNotPresent(gallery);
        shadowOf(welcome.getPackageManager()).addIntentFilterForActivity(gallery, filter);
        // READ_EXTERNAL_STORAGE is granted so the picker can read the file the gallery returns.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File image = File.createTempFile("photo", ".jpg");
        // A few bytes are written so the file is not empty.
        Files.write(image.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3});

        // Option 1 picks from the library; the picker gets the temp file's URI as the gallery's
        // result.
        answer(choosePhoto(form, 1), new Intent().setData(Uri.fromFile(image)));
        // photoUrl is set once the upload has finished.
        AppScreens.waitUntil("the upload", () -> ReflectionHelpers.getField(form, "photoUrl") != null);

        form.requireView().<Button>findViewById(R.id.btnUserInfo).performClick();
        // The saved profile's picture is the uploaded file's URL, not the local file.
        assertTrue(signedIn().getPictureUrl().startsWith("https://cdn.filestackcontent.com/"));
    }

    @Test
    public void aRefusedCameraPermissionPointsToTheSettings() throws Exception {
        Activity picker = choosePhoto(openProfileForm(), 0);
        // Request code 1 with the camera permission denied, delivered straight to the picker.
        picker.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});

        AppScreens.confirmDialog(welcome.getString(R.string.frame_permission_refused));
        // Confirming frame_permission_refused opens the app's details page in the system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, AppScreens.nextStarted(welcome).getAction());
    }
}
