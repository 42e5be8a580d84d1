package com.zalviren.carbon.view.home.pages.events.agendadetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.drarerex.frame.TestFrameApp;
import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.provider.helper.SessionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestFrameApp.class)
public class AgendaDetailToolbarFragmentTest {

    @Test
    public void aSessionOpenedByItsIdShowsItsNameAndTimesAndOffersToJoin() {
        Realm.init(RuntimeEnvironment.getApplication());
        Session session = new Session();
        session.setId(77);
        session.setName("Closing keynote");
        session.setStartTime(1_767_268_800L);
        session.setEndTime(1_767_272_400L);
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> r.copyToRealmOrUpdate(session));
        }
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();

        AgendaDetailToolbarFragment fragment = SessionHelper.prepareAgendaDetailFragment(77);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Closing keynote", ((TextView) fragment.requireView().findViewById(R.id.text_session_name)).getText().toString());
        assertTrue(((TextView) fragment.requireView().findViewById(R.id.text_session_time)).getText().toString().matches("\\d{1,2}:\\d\\d \\S+ - \\d{1,2}:\\d\\d \\S+"));
        assertEquals("Add to my agenda", ((TextView) fragment.requireView().findViewById(R.id.text_session_join)).getText().toString());
    }
}
