/*
 * Shows the access-code dialog in a bare AppCompat activity and records every code its join
 * listener receives in a list kept per test. The tests check that the join button stays disabled
 * until text is typed, that the code arrives upper-cased, and that the dialog then closes. They
 * also check that the keyboard path sends nothing for an empty field and exactly one code for a
 * full Enter press.
 */
package com.zalviren.carbon.view.home.pages.events.eventcode.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.drarerex.frame.TestFrameApp;
import com.zalviren.carbon.R;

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
public class EventCodeDialogFragmentTest {

    /**
     * JUnit creates a new instance for each test method, so this list starts empty in every test.
     */
    private final List<String> joined = new ArrayList<>();

    private EventCodeDialogFragment showDialog() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();
        EventCodeDialogFragment dialog = new EventCodeDialogFragment.Builder()
                .joinButtonListener(joined::add)
                .build();
        // Idling runs the show transaction, so requireView works for the caller.
        dialog.show(activity.getSupportFragmentManager(), "code");
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void joinSendsTheTypedCodeUpperCasedOnlyOnceThereIsText() {
        EventCodeDialogFragment dialog = showDialog();

        Button submit = dialog.requireView().findViewById(R.id.btnSubmit);
        EditText code = dialog.requireView().findViewById(R.id.textInputAccessCode);
        // With an empty field the button starts out disabled.
        assertFalse(submit.isEnabled());

        code.setText("vip2024");
        assertTrue(submit.isEnabled());
        submit.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The lower-case input arrives upper-cased, and exactly once.
        assertEquals(List.of("VIP2024"), joined);
        assertFalse(dialog.isAdded());
    }

    /** A hardware keyboard's Enter reports the action on key down and again on key up: the code goes once, and never empty. */
    @Test
    public void theEnterKeySendsTheCodeOnceAndNotWhileEmpty() {
        EditText code = showDialog().requireView().findViewById(R.id.textInputAccessCode);
        // The Done action on the still-empty field must send nothing.
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        code.setText("vip2024");
        // One Enter press reports both a key down and a key up, yet only one code may result.
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("VIP2024"), joined);
    }
}
