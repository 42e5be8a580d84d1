/*
 * Holds the single header text view of an agenda header row, bound by ButterKnife, and takes its
 * swipe view from SwipeViewHelper.
 */
package com.zalviren.carbon.view.home.pages.events.agenda.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.BindView;

import com.zalviren.carbon.R;
import com.drarerex.frame.provider.adapter.viewholder.BaseRecyclerViewHolder;
import com.drarerex.frame.provider.widget.swipe.SwipeViewHelper;

public class HeaderViewHolder extends BaseRecyclerViewHolder {

    @BindView(R.id.textHeader)
    public TextView textHeader;

    public HeaderViewHolder(View view) {
        super(view);
    }

    /**
     * The swipe view comes from SwipeViewHelper with this holder as its argument.
     */
    @Override
    public View getSwipeView() {
        return SwipeViewHelper.getSwipeView(this);
    }
}
