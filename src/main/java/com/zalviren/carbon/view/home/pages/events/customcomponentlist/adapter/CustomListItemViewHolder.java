/*
 * Row holder for the custom item list that adds info text, bookmark and note icons and a
 * horizontal strip of track tags to the shared item views. Each holder creates its own TagAdapter
 * once in the constructor, and swapTags refreshes it on every bind.
 */
package com.zalviren.carbon.view.home.pages.events.customcomponentlist.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.Track;
import com.zalviren.carbon.view.base.adapter.CommonItemViewHolder;
import com.zalviren.carbon.view.home.pages.events.session.adapter.tag.adapter.TagAdapter;
import com.drarerex.frame.provider.helper.ResourceHelper;
import com.drarerex.frame.provider.utils.ListUtils;
import com.drarerex.frame.provider.widget.swipe.SwipeViewHelper;

import java.util.ArrayList;
import java.util.List;

public class CustomListItemViewHolder extends CommonItemViewHolder {

    @BindView(R.id.text_info)
    public TextView textInfo;

    @BindView(R.id.image_favorite)
    public ImageView imageFavorite;

    @BindView(R.id.image_note)
    public ImageView imageNote;

    @BindView(R.id.recycler_track_list)
    protected RecyclerView recyclerTrackList;

    /**
     * One tag adapter per row, so rows never share tag data.
     */
    private final TagAdapter tagAdapter;

    public CustomListItemViewHolder(View itemView) {
        super(itemView);
        tagAdapter = new TagAdapter(ResourceHelper.getDimension(R.dimen.text_size_small), true, ResourceHelper.getDimension(R.dimen.margin_x_medium));
        Context context = itemView.getContext();
        // recyclerTrackList is used right after super returns, so it must already be bound by
        // then.
        recyclerTrackList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        recyclerTrackList.setAdapter(tagAdapter);
    }

    public void swapTags(List<Track> tags) {
        if (ListUtils.isNotEmptyCollection(tags)) {
            // The adapter receives a copy of the tags, so later changes to the item's own list do
            // not reach it.
            tagAdapter.swapItems(new ArrayList<>(tags));
            recyclerTrackList.setVisibility(View.VISIBLE);
        } else {
            // On null or empty tags the strip is hidden and its adapter emptied, so a recycled row
            // shows no stale tags.
            recyclerTrackList.setVisibility(View.GONE);
            tagAdapter.swapItems(new ArrayList<>());
        }
    }

    @Override
    public View getSwipeView() {
        return SwipeViewHelper.getSwipeView(this);
    }
}
