/*
 * Robolectric tests that open HomeActivity against the stub backend with a signed-in user and
 * check two session rules. Signing out of Firebase after Home opens leads, once the session dialog
 * is confirmed, to the splash screen. A stored terms version one below the app's current one
 * brings up the terms dialog, and confirming it writes the current version back to the user's
 * record. Setup starts the backend, signs in to Firebase and sets the session user's id before any
 * test opens Home.
 */
package com.zalviren.carbon.view.home;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;
import com.zalviren.carbon.AppScreens;
import com.zalviren.carbon.R;
import com.zalviren.carbon.core.CarbonApp;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.stub.backend.BackendServer;
import com.zalviren.carbon.stub.backend.BackendStore;
import com.zalviren.carbon.view.splash.SplashScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What Home asks of the signed-in session: a session Firebase still knows, and the current terms. */
@RunWith(RobolectricTestRunner.class)
public class HomeSessionTest {

    private HomeActivity home;

    /**
     * Home is not launched here, so a test can change backend data first, as the terms test does
     * before calling openHome.
     */
    @Before
    public void openHomeSignedIn() throws Exception {
        AppScreens.startBackend();
        FirebaseAuth.getInstance().signInWithCustomToken("1");
        User me = new User();
        // The id is the default store's own user, so the session matches the record the terms test
        // edits.
        me.setId(BackendServer.startDefault().store().me());
        CarbonApp.getInstance().getAppComponent().sessionManager().setUser(me);
    }

    private void openHome() throws Exception {
        home = (HomeActivity) AppScreens.launch(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
    }

    @Test
    public void anEndedFirebaseSessionSignsOutToTheSplash() throws Exception {
        openHome();
        FirebaseAuth.getInstance().signOut();
        AppScreens.confirmDialog(home.getString(R.string.session_not_valid_message));

        Intent next = AppScreens.nextStarted(home);
        assertEquals(SplashScreenActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void updatedTermsAreAcceptedOnTheServer() throws Exception {
        BackendStore store = BackendServer.startDefault().store();
        JsonObject me = store.get("users", store.me());
        long current = store.app().get("terms_version").getAsLong();
        // With a current version of 5, for example, the user record gets 4, so Home sees terms
        // older than the app's.
        me.addProperty("terms_version", current - 1);
        openHome();
        AppScreens.confirmDialog(home.getString(R.string.terms_update_message));

        // Polls the same user object read before Home opened until the server's write has set it
        // to the current version.
        AppScreens.waitUntil("the accepted version", () -> BackendStore.longField(me, "terms_version") == current);
    }
}
