/*
 * Checks that SessionConflictItemDecoration draws its divider between rows but not after the last
 * row. drawsFor builds a RecyclerView whose adapter makes a fixed number of fixed-height rows, and
 * attaches the decoration around a CountingDrawable. It then measures, lays out and draws the list
 * once on a bare Canvas, and returns how many times the divider was drawn.
 */
package com.zalviren.carbon.provider.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalviren.carbon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionConflictItemDecorationTest {

    /** Counts how often it is drawn. */
    private static final class CountingDrawable extends Drawable {
        /**
         * Incremented on each draw call and read once, after a single draw pass over the list.
         */
        int draws;

        @Override public void draw(@NonNull Canvas canvas) { draws++; }
        @Override public int getIntrinsicHeight() { return 2; }
        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(ColorFilter colorFilter) { }
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }

    private static int drawsFor(Activity activity, int items) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View row = new View(parent.getContext());
                // Rows are 40 px high in a 600 px list, so every item in these tests is laid out
                // at once.
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
                return new RecyclerView.ViewHolder(row) { };
            }
            @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) { }
            @Override public int getItemCount() { return items; }
        });
        CountingDrawable divider = new CountingDrawable();
        list.addItemDecoration(new SessionConflictItemDecoration(divider));
        // Exact measure specs followed by layout make the list create its child views without
        // being attached to a window. The draw call then runs the decoration over those children.
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 600);
        list.draw(new Canvas());
        return divider.draws;
    }

    @Test
    public void dividesItemsButNotAfterTheLast() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Confirms that the app's resources are available to this activity before the list is
        // built with it.
        assertEquals("Carbon", activity.getString(R.string.app_name));
        // Three rows have two gaps, so the divider is drawn twice, and a single row has none; n
        // rows give n - 1 draws.
        assertEquals(2, drawsFor(activity, 3));
        assertEquals(0, drawsFor(activity, 1));
    }
}
