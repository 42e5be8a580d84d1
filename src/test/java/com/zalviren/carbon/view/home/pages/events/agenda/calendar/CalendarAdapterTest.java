/*
 * Checks the horizontal day-strip adapter under Robolectric. Three day items are bound into a
 * RecyclerView that the test measures and lays out itself. The bound view holders are then read
 * for day text, width and text colour, and a tap on one row is checked against the click listener.
 * The selected day is expected in white, an active unselected day in black, and an inactive day in
 * light grey for both its day and weekday text.
 */
package com.zalviren.carbon.view.home.pages.events.agenda.calendar;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarerex.frame.TestFrameApp;
import com.drarerex.frame.model.Day;
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter;
import com.drarerex.frame.provider.helper.ResourceHelper;
import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.CalendarItem;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestFrameApp.class)
public class CalendarAdapterTest {

    @Test
    public void theSelectedDayIsHighlightedDaysWithoutSessionsAreGreyAndATapNamesTheDay() {
        // Three consecutive days, each at midnight in UTC, so the items do not depend on the
        // machine's default time zone.
        ArrayList<CalendarItem> days = new ArrayList<>();
        for (int i = 0; i < 3; i++)
            days.add(new CalendarItem(new Day(new DateTime(2026, 3, 9 + i, 0, 0, DateTimeZone.UTC))));
        // One case for each colour checked below: item 0 is inactive, item 1 is active and
        // selected, and item 2 is active but not selected.
        days.get(0).setSelectionActive(false);
        days.get(1).setSelectionActive(true);
        days.get(1).setSelected(true);
        days.get(2).setSelectionActive(true);
        List<CalendarItem> tapped = new ArrayList<>();
        // The listener only records what it receives, so the click path can be checked without any
        // screen change; the width assertion below expects 120 from the arguments 140 and 10.
        CalendarAdapter adapter = new CalendarAdapter(140, 10, new BaseRecyclerAdapter.ItemClickListener<CalendarItem>() {
            @Override
            public void onItemClicked(CalendarItem item) {
                tapped.add(item);
            }
        });
        adapter.swapItems(days);
        RecyclerView recycler = new RecyclerView(RuntimeEnvironment.getApplication());
        recycler.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication(), RecyclerView.HORIZONTAL, false));
        recycler.setAdapter(adapter);
        // No children exist until the list is measured and laid out, and
        // findViewHolderForAdapterPosition returns null for rows that are not laid out; the casts
        // below assume all three rows fit in this width.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 400);

        CalendarViewHolder disabled = (CalendarViewHolder) recycler.findViewHolderForAdapterPosition(0);
        CalendarViewHolder selected = (CalendarViewHolder) recycler.findViewHolderForAdapterPosition(1);
        CalendarViewHolder other = (CalendarViewHolder) recycler.findViewHolderForAdapterPosition(2);
        assertEquals(days.get(1).getDay().getDayText(), selected.textDay.getText().toString());
        assertEquals(120, selected.textDay.getWidth());
        assertEquals(ResourceHelper.getColor(R.color.white), selected.textDay.getCurrentTextColor());
        assertEquals(ResourceHelper.getColor(R.color.black), other.textDay.getCurrentTextColor());
        assertEquals(ResourceHelper.getColor(R.color.light_grey), disabled.textDay.getCurrentTextColor());
        assertEquals(ResourceHelper.getColor(R.color.light_grey), disabled.textWeekDay.getCurrentTextColor());

        // The tap goes through the holder's click listener, so the recorded list must hold exactly
        // the third item and nothing from the other rows.
        other.itemView.performClick();
        assertEquals(List.of(days.get(2)), tapped);
    }
}
