package com.drarerex.frame.provider.helper;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore once when the list is scrolled to within VISIBLE_THRESHOLD items of its end,
 * and again only after the list has grown.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 5;

    private int requestedAtCount = -1;

    public abstract void onLoadMore();

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return;
        }
        final int totalItemCount = layoutManager.getItemCount();
        final int lastVisible = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        if (totalItemCount > 0 && lastVisible + VISIBLE_THRESHOLD >= totalItemCount && requestedAtCount != totalItemCount) {
            requestedAtCount = totalItemCount;
            onLoadMore();
        }
    }

    /** Lets the next scroll to the end ask again, e.g. after the list was cleared. */
    public void reset() {
        requestedAtCount = -1;
    }
}
