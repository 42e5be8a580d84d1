package com.zalviren.carbon.view.home.pages.events.eventcode.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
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

    @Test
    public void joinSendsTheTypedCodeUpperCasedOnlyOnceThereIsText() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();
        List<String> joined = new ArrayList<>();
        EventCodeDialogFragment dialog = new EventCodeDialogFragment.Builder()
                .joinButtonListener(joined::add)
                .build();
        dialog.show(activity.getSupportFragmentManager(), "code");
        shadowOf(Looper.getMainLooper()).idle();

        Button submit = dialog.requireView().findViewById(R.id.btnSubmit);
        EditText code = dialog.requireView().findViewById(R.id.textInputAccessCode);
        assertFalse(submit.isEnabled());

        code.setText("vip2024");
        assertTrue(submit.isEnabled());
        submit.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("VIP2024"), joined);
        assertFalse(dialog.isAdded());
    }
}
