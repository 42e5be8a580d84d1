package com.drarerex.frame.provider.adapter.viewholder;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.drarerex.frame.provider.widget.swipe.ItemTouchHelperViewHolder;

import butterknife.ButterKnife;

/**
 * A row holder whose views are bound when the constructor returns. Rows can be neither dragged
 * nor swiped unless a subclass allows it.
 */
public class BaseRecyclerViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

    protected final String TAG = getClass().getSimpleName();

    public BaseRecyclerViewHolder(@NonNull View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    @Override
    public View getSwipeView() {
        return null;
    }

    @Override
    public boolean isDragEnabled() {
        return false;
    }

    @Override
    public boolean isSwipeEnabled() {
        return false;
    }

    @Override
    public void onItemSelected() {
    }

    @Override
    public void onItemClear() {
    }
}
