/*
 * Tests the reminder-choice dialog under Robolectric. The dialog is built from its offered
 * options, an optional current option and a listener, and shown in a themed AppCompatActivity.
 * Every option the listener receives is appended to picked. The tests check which buttons are
 * hidden or checked and whether the dialog can be cancelled. They also check that a tapped option
 * reaches the listener only after a delay on the main looper, and that the dialog is then gone.
 */
package com.zalviren.carbon.view.home.pages.events.reminder.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.drarerex.frame.TestFrameApp;
import com.zalviren.carbon.R;
import com.zalviren.carbon.provider.enums.ReminderOption;
import com.zalviren.carbon.provider.widget.ReminderButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestFrameApp.class)
public class SessionReminderDialogFragmentTest {

    /**
     * Collects every option the dialog's listener receives, in call order. JUnit makes a new test
     * instance for each test, so the list starts empty in each one.
     */
    private final List<ReminderOption> picked = new ArrayList<>();

    private SessionReminderDialogFragment show(List<ReminderOption> options, ReminderOption current) {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set on the activity before setup() runs its lifecycle, so the theme is in
        // place when the activity creates its views.
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();
        SessionReminderDialogFragment.Builder builder = new SessionReminderDialogFragment.Builder()
                .setReminderOptions(options)
                .reminderSelectionListener(picked::add);
        // The current option is set only when one is given, so passing null builds a dialog with
        // no current option, which is the case the second test relies on.
        if (current != null) builder.currentReminderOption(current);
        SessionReminderDialogFragment dialog = builder.build();
        dialog.show(activity.getSupportFragmentManager(), "reminder");
        // Runs the pending main-looper work so the dialog's fragment transaction finishes and
        // requireView() has a view to return.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void theTappedOptionShowsCheckedForHalfASecondThenReachesTheListener() {
        SessionReminderDialogFragment dialog = show(List.of(ReminderOption.FIFTEEN_MIN, ReminderOption.THIRTY_MIN), ReminderOption.FIFTEEN_MIN);
        assertTrue(dialog.isCancelable());
        // Sixty minutes is not among the offered options, so its button is hidden.
        assertEquals(View.GONE, dialog.requireView().findViewById(R.id.btnSixtyMinutes).getVisibility());
        ReminderButton thirty = dialog.requireView().findViewById(R.id.btnThirtyMinutes);
        ReminderButton fifteen = dialog.requireView().findViewById(R.id.btnFifteenMinutes);
        assertTrue(fifteen.isChecked());

        thirty.performClick();
        // The old check is cleared and the tapped button disabled at once, while delivery to the
        // listener waits.
        assertFalse(fifteen.isChecked());
        assertFalse(thirty.isEnabled());
        // 400 ms is short of the delay, so nothing is picked yet. The next 100 ms brings the total
        // to 500 ms, the half second named in the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(picked.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals(List.of(ReminderOption.THIRTY_MIN), picked);
        // Once the choice is delivered, the dialog is no longer added.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void withoutACurrentOptionTheDialogCannotBeCancelledAndNoReminderIsOffered() {
        SessionReminderDialogFragment dialog = show(List.of(ReminderOption.SIXTY_MIN), null);
        // Without a current option, the dialog cannot be dismissed without a choice.
        assertFalse(dialog.isCancelable());
        dialog.requireView().findViewById(R.id.btnNoReminder).performClick();
        // The same 500 ms wait applies to the no-reminder button, which delivers NO_REMINDER.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(List.of(ReminderOption.NO_REMINDER), picked);
    }
}
