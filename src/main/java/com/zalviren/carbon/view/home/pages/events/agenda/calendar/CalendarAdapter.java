/*
 * Binds a list of calendar days to square day cells in a selectable date strip. The constructor
 * derives one cell size from the screen width minus the padding on both sides, and passes that
 * size and the padding to every view holder it creates. Binding then sets only the texts and
 * colours, taking them from each item's day, its selected flag and whether selection is active.
 * Swipe-dismiss requests are answered by the shared swipe policy.
 */
package com.zalviren.carbon.view.home.pages.events.agenda.calendar;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.CalendarItem;
import com.drarerex.frame.model.Day;
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter;
import com.drarerex.frame.provider.adapter.BaseSelectionRecyclerAdapter;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.helper.ResourceHelper;
import com.drarerex.frame.provider.widget.swipe.SwipePolicy;

public class CalendarAdapter extends BaseSelectionRecyclerAdapter<CalendarItem, CalendarViewHolder> {

    private final int padding;
    /**
     * Side length of every day cell: with a 1080 px screen and 40 px padding it is 1080 - 80 =
     * 1000.
     */
    private final int size;

    public CalendarAdapter(int screenWidth, int padding, BaseRecyclerAdapter.ItemClickListener<CalendarItem> itemClickListener) {
        super(itemClickListener);
        this.padding = padding;
        size = screenWidth - (padding * 2);
    }

    @Override
    protected CalendarViewHolder initViewHolder(ViewGroup parent, int viewType) {
        return new CalendarViewHolder(size, padding, inflateHolderView(parent, R.layout.item_calendar));
    }

    @Override
    public void onBindViewHolder(@NonNull CalendarViewHolder holder, int position) {
        Logger.verbose(TAG, "onBindViewHolder() called with: holder = [" + holder + "], position = [" + position + "]");

        CalendarItem item = itemList.get(position);
        Day day = item.getDay();
        boolean isSelected = item.isSelected();
        holder.textDay.setText(day.getDayText());
        holder.textWeekDay.setText(day.getWeekDayText());
        // The background tint depends only on selection, so a selected day keeps its accent fill
        // even while selection is inactive; only the text colours change with that state.
        holder.textDay.getBackground().setTint(ResourceHelper.getColor(isSelected ? R.color.color_accent : R.color.white));
        if (item.isSelectionActive()) {
            holder.textDay.setTextColor(ResourceHelper.getColor(isSelected ? R.color.white : R.color.black));
            holder.textWeekDay.setTextColor(ResourceHelper.getColor(R.color.black));
        } else {
            holder.textDay.setTextColor(ResourceHelper.getColor(R.color.light_grey));
            holder.textWeekDay.setTextColor(ResourceHelper.getColor(R.color.light_grey));
        }
    }

    @Override
    public boolean onItemDismiss(int position, int direction) {
        // This method only answers whether a swipe at this position and direction is allowed; it
        // removes nothing itself.
        return SwipePolicy.canSwipe(this, position, direction);
    }
}
