/*
 * Tests the session list adapter on the header-interleaved list that SessionHelper builds. Four
 * sessions, two with the same start time, are grouped and swapped into the adapter along with a
 * listener that records toggled sessions. The view type of each position is checked first. The
 * adapter is then attached to a measured and laid-out RecyclerView so that holders bind, and the
 * test reads header and row texts and clicks a join text. Last, filtering is shown to keep every
 * header while only one session matches.
 */
package com.zalviren.carbon.view.home.pages.events.session.adapter;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarerex.frame.TestFrameApp;
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter;
import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.provider.helper.SessionHelper;
import com.zalviren.carbon.view.home.pages.events.agenda.adapter.HeaderViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestFrameApp.class)
public class SessionAdapterTest {

    /**
     * This is a time in seconds: the helpers add 3600 for an hour and 86_400 for a day.
     */
    private static final long NOON_UTC = 1_767_268_800L; // 2026-01-01 12:00 UTC

    /**
     * Builds a session that lasts exactly one hour from its start, in seconds.
     */
    private static Session session(long id, String name, long start) {
        Session session = new Session();
        session.setId(id);
        session.setName(name);
        session.setStartTime(start);
        session.setEndTime(start + 3600);
        return session;
    }

    @Test
    public void sessionsAreGroupedUnderOneHeaderPerStartTimeAndEachRowOffersToJoin() {
        Session nextDay = session(3, "Closing", NOON_UTC + 86_400);
        Session first = session(1, "Keynote", NOON_UTC);
        Session second = session(2, "Panel", NOON_UTC + 1800);
        Session alongside = session(4, "Workshop", NOON_UTC + 1800);
        // The input is deliberately out of order, and blockingGet() waits for the Single. The
        // grouped result holds three headers and four sessions.
        ArrayList<Session> listed = SessionHelper.getSessionListAsStarterHeader(new ArrayList<>(List.of(nextDay, second, first, alongside))).blockingGet();

        List<Session> toggled = new ArrayList<>();
        // The "UTC" argument makes the times render in UTC, so NOON_UTC shows as 12:00 PM whatever
        // the machine's zone.
        SessionAdapter adapter = new SessionAdapter(null, new BaseRecyclerAdapter.ItemClickListener<Session>() {
            @Override
            public void onItemClicked(Session item) {
                toggled.add(item);
            }
        }, "UTC", true);
        adapter.swapItems(listed);

        int[] types = new int[adapter.getItemCount()];
        for (int i = 0; i < types.length; i++) types[i] = adapter.getItemViewType(i);
        // Type 1 marks a header and type 2 a session. Position 0 is the noon header and 1 is
        // Keynote. Position 2 is the 12:30 header, followed by Panel at 3 and Workshop at 4.
        // Position 5 is the next-day header and 6 is Closing.
        assertEquals("[1, 2, 1, 2, 2, 1, 2]", java.util.Arrays.toString(types));
        // Only session rows are counted, so the three headers are left out.
        assertEquals(4, adapter.getItemCountAsItemType());

        RecyclerView recycler = new RecyclerView(RuntimeEnvironment.getApplication());
        recycler.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        recycler.setAdapter(adapter);
        // The exact 1080×4000 size gives room to lay out all seven rows.
        // findViewHolderForAdapterPosition returns null for a position that has not been laid out.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 4000);
        SessionViewHolder holder = (SessionViewHolder) recycler.findViewHolderForAdapterPosition(3);
        HeaderViewHolder header = (HeaderViewHolder) recycler.findViewHolderForAdapterPosition(0);
        // Upper-casing keeps the check independent of how the locale writes AM and PM.
        assertEquals("12:00 PM", header.textHeader.getText().toString().toUpperCase());
        assertEquals("Panel", holder.textSessionName.getText().toString());
        // Panel starts 1800 s after noon, which gives 12:30. It ends one hour later.
        assertEquals("12:30 PM - 1:30 PM", holder.textSessionTime.getText().toString().toUpperCase());
        assertEquals("Add to my agenda", holder.textSessionJoin.getText().toString());
        // Clicking the join text hands that row's session to the listener.
        holder.textSessionJoin.performClick();
        assertEquals(List.of(second), toggled);


        // The session list keeps every time header; the agenda's list drops those left empty.
        adapter.filter("CLOSING");
        // The case-insensitive match keeps only Closing. The count is 4 because all three headers
        // stay and one session remains.
        assertEquals(4, adapter.getItemCount());
        assertEquals(1, adapter.getItemCountAsItemType());
    }
}
