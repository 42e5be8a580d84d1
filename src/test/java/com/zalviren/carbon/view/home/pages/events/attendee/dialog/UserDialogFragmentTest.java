/*
 * Shows the attendee card dialog in a bare AppCompat activity, checks that it names the user it
 * was built with, and taps its action button. The test then confirms that the listener received
 * that same user and that the dialog was removed. The main looper is idled after the show and
 * again after the click, because fragment transactions and dismissal run as posted main-thread
 * work.
 */
package com.zalviren.carbon.view.home.pages.events.attendee.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.drarerex.frame.TestFrameApp;
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter;
import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestFrameApp.class)
public class UserDialogFragmentTest {

    @Test
    public void theActionHandsTheShownUserToTheListenerAndCloses() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme must be set before setup creates the window, because AppCompat views need an
        // AppCompat theme.
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();
        User user = new User();
        user.setFirstName("Ada");
        user.setLastName("Lovelace");
        List<User> clicked = new ArrayList<>();
        // The attendee and event ids are passed to the builder but never asserted; only the user
        // and the listener matter here.
        UserDialogFragment dialog = new UserDialogFragment.Builder().user(user).attendeeId(7).eventId(3)
                .itemClickListener(new BaseRecyclerAdapter.ItemClickListener<User>() {
                    @Override
                    public void onItemClicked(User item) {
                        clicked.add(item);
                    }
                }).build();
        dialog.show(activity.getSupportFragmentManager(), "user");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(user.getFullName(), ((TextView) dialog.requireView().findViewById(R.id.textName)).getText().toString());
        dialog.requireView().findViewById(R.id.btnSubmit).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(user), clicked);
        // Not added means the single tap both reported the user and dismissed the dialog.
        assertFalse(dialog.isAdded());
    }
}
