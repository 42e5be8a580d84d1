/*
 * Holds the day and weekday text views of one calendar cell. It forces the day view into a square
 * of the given size, with the padding as its left and right margins.
 */
package com.zalviren.carbon.view.home.pages.events.agenda.calendar;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;

import com.zalviren.carbon.R;
import com.drarerex.frame.provider.adapter.viewholder.BaseRecyclerViewHolder;
import com.drarerex.frame.provider.widget.swipe.SwipeViewHelper;

public class CalendarViewHolder extends BaseRecyclerViewHolder {

    @BindView(R.id.text_day)
    public TextView textDay;
    @BindView(R.id.text_week_day)
    public TextView textWeekDay;

    public CalendarViewHolder(int size, int padding, View itemView) {
        super(itemView);
        // textDay must already be bound when super returns, because its layout params are edited
        // in place right after.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) textDay.getLayoutParams();
        lp.setMargins(padding, 0, padding, 0);
        textDay.setWidth(size);
        textDay.setHeight(size);
    }

    @Override
    public View getSwipeView() {
        return SwipeViewHelper.getSwipeView(this);
    }
}
