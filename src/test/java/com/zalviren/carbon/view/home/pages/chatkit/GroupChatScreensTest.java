package com.zalviren.carbon.view.home.pages.chatkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zalviren.carbon.AppScreens;
import com.zalviren.carbon.R;
import com.zalviren.carbon.core.CarbonApp;
import com.zalviren.carbon.dagger.core.AppComponent;
import com.zalviren.carbon.view.event.groupchat.GroupChatActivity;
import com.zalviren.carbon.view.home.HomeActivity;
import com.stfalcon.chatkit.messages.CountedMessageInput;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import io.reactivex.schedulers.Schedulers;

/**
 * The group chat of a session of the Harbour Tech Summit (event 100), where Ada is attendee 600
 * and Ben attendee 601.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatScreensTest {

    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void enterTheSummit() throws Exception {
        AppScreens.startBackend();
        FirebaseAuth.getInstance().signInWithCustomToken("uid-ada");
        AppComponent app = CarbonApp.getInstance().getAppComponent();
        boolean[] signedIn = {false};
        app.firebaseAuthInteractor().updateAccessToken(false).andThen(app.userInteractor().getMyself())
                .subscribe(user -> signedIn[0] = true);
        AppScreens.waitUntil("the session", () -> signedIn[0]);
        controller = Robolectric.buildActivity(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)).setup();
        home = controller.get();
        // the summit Ada attends, loaded as entering it loads it
        ChatTestSupport.await(HomeActivity.getHomeControllerComponent().eventInteractor().loadEventCompletely(100L)
                .subscribeOn(Schedulers.io()));
    }

    /** Home goes, so its screens stop listening to the app's events. */
    @After
    public void closeHome() {
        controller.pause().stop().destroy();
    }

    private static List<DocumentSnapshot> messages() {
        return FirebaseFirestore.getInstance().collection("group_chats").document("100").collection("messages")
                .orderBy("created_at").get().getResult().getDocuments();
    }

    @Test
    public void aChatWithoutAKnownComponentClosesWithAnError() throws Exception {
        new GroupChatActivity.Builder().componentId(999L).start(home);
        Activity chat = AppScreens.launch(AppScreens.nextStarted(home));
        AppScreens.waitUntil("the error", () -> chat.getString(R.string.error_generic)
                .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertTrue(chat.isFinishing());
    }
}
