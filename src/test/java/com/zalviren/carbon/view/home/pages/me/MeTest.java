package com.zalviren.carbon.view.home.pages.me;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.drarerex.frame.view.base.BasePresenterImpl;
import com.zalviren.carbon.AppScreens;
import com.zalviren.carbon.R;
import com.zalviren.carbon.model.event.OpenMePageWithEditEvent;
import com.zalviren.carbon.stub.backend.BackendServer;
import com.zalviren.carbon.stub.backend.BackendStore;
import com.zalviren.carbon.view.home.HomeActivity;
import com.zalviren.carbon.view.home.HomeScreensTest;
import com.zalviren.carbon.view.welcome.info.UserInfoFragment;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Editing my profile from the me page. */
@RunWith(RobolectricTestRunner.class)
public class MeTest {

    @Test
    public void theProfileEditedFromMesEditModeIsSavedAndShown() throws Exception {
        AppScreens.startBackend();
        JsonObject cleo = BackendServer.startDefault().store().get("users", 3);
        HomeActivity home = HomeScreensTest.signInAndStart("uid-cleo");
        // As a group chat's own-user dialog asks: Home opens Me in its edit mode
        BasePresenterImpl.getEventBusManager().post(new OpenMePageWithEditEvent());
        AppScreens.waitUntil("Me's edit mode", () -> home.findViewById(R.id.text_me_edit_profile).isShown());
        home.findViewById(R.id.text_me_edit_profile).performClick();

        UserInfoFragment[] form = new UserInfoFragment[1];
        AppScreens.waitUntil("the profile form", () -> (form[0] = (UserInfoFragment) home.getSupportFragmentManager()
                .findFragmentByTag("UserInfoFragment")) != null && form[0].getView() != null);
        TextView lastName = form[0].requireView().findViewById(R.id.textInputLastName);
        assertEquals("Diaz", lastName.getText().toString());
        lastName.setText("Diaz-Ortiz");
        form[0].requireView().<TextView>findViewById(R.id.textInputTitle).setText("Head organiser");
        form[0].requireView().findViewById(R.id.btnUserInfo).performClick();

        try {
            AppScreens.waitUntil("Me with the new name", () -> home.<TextView>findViewById(R.id.text_me_name).isShown()
                    && "Cleo Diaz-Ortiz".contentEquals(home.<TextView>findViewById(R.id.text_me_name).getText()));
            assertEquals("Head organiser", BackendStore.stringField(cleo, "title"));
        } finally {
            BackendStore.attributes(cleo).addProperty("last_name", "Diaz");
            BackendStore.attributes(cleo).addProperty("title", "Organiser");
        }
    }
}
