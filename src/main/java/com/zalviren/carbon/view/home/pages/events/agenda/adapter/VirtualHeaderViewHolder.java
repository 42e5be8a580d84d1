/*
 * Extends the header row with a second, hideable line; AgendaAdapter fills textYourTime and
 * toggles holderYourTime for hybrid or virtual events when zones differ.
 */
package com.zalviren.carbon.view.home.pages.events.agenda.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.BindView;

import com.zalviren.carbon.R;
import com.drarerex.frame.provider.widget.swipe.SwipeViewHelper;

public class VirtualHeaderViewHolder extends HeaderViewHolder {

    /**
     * The adapter toggles the visibility of this container, not of textYourTime.
     */
    @BindView(R.id.holderYourTime)
    public View holderYourTime;

    @BindView(R.id.textYourTime)
    public TextView textYourTime;

    public VirtualHeaderViewHolder(View view) {
        super(view);
    }

    @Override
    public View getSwipeView() {
        return SwipeViewHelper.getSwipeView(this);
    }
}
