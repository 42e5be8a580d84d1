/*
 * Runs an end-to-end profile edit against the stub backend. A sample user signs in, and Home is
 * told over the event bus to open the me page in its edit mode. The test then edits the profile
 * form's last name and title, picks a place through the place search the form starts, and saves.
 * It waits for the me page to show the new full name and checks the stored user record's title and
 * address. A finally block restores that record's fields afterwards.
 */
package com.zalviren.carbon.view.home.pages.me;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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

import com.google.android.libraries.places.api.model.Place;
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
        // User 3's stored record is fetched before sign-in. The same JsonObject is read after the
        // save and restored in the finally block.
        JsonObject cleo = BackendServer.startDefault().store().get("users", 3);
        HomeActivity home = HomeScreensTest.signInAndStart("uid-cleo");
        // As a group chat's own-user dialog asks: Home opens Me in its edit mode
        BasePresenterImpl.getEventBusManager().post(new OpenMePageWithEditEvent());
        AppScreens.waitUntil("Me's edit mode", () -> home.findViewById(R.id.text_me_edit_profile).isShown());
        home.findViewById(R.id.text_me_edit_profile).performClick();

        UserInfoFragment[] form = new UserInfoFragment[1];
        // The one-slot array lets the lambda keep the fragment it found. The wait also requires
        // the fragment's view, so requireView() below cannot fail.
        AppScreens.waitUntil("the profile form", () -> (form[0] = (UserInfoFragment) home.getSupportFragmentManager()
                .findFragmentByTag("UserInfoFragment")) != null && form[0].getView() != null);
        TextView lastName = form[0].requireView().findViewById(R.id.textInputLastName);
        assertEquals("Diaz", lastName.getText().toString());
        lastName.setText("Diaz-Ortiz");
        form[0].requireView().<TextView>findViewById(R.id.textInputTitle).setText("Head organiser");
        // The location, from the place search the form opens
        form[0].requireView().findViewById(R.id.textUserLocation).performClick();
        // The place search is started for a result. Its intent is taken from the activity's shadow
        // and answered with a place under the "places/selected_place" extra.
        Intent search = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("places/selected_place",
                Place.builder().setId("place-7").setAddress("7 Harbour Road").build()));
        form[0].requireView().findViewById(R.id.btnUserInfo).performClick();

        try {
            // The wait needs the name view to be visible and to show the first name joined to the
            // new last name.
            AppScreens.waitUntil("Me with the new name", () -> home.<TextView>findViewById(R.id.text_me_name).isShown()
                    && "Cleo Diaz-Ortiz".contentEquals(home.<TextView>findViewById(R.id.text_me_name).getText()));
            assertEquals("Head organiser", BackendStore.stringField(cleo, "title"));
            assertEquals("7 Harbour Road", BackendStore.stringField(cleo, "place_address"));
        } finally {
            BackendStore.attributes(cleo).addProperty("last_name", "Diaz");
            BackendStore.attributes(cleo).addProperty("title", "Organiser");
            BackendStore.attributes(cleo).remove("place_address");
            BackendStore.attributes(cleo).remove("place_id");
        }
    }
}
