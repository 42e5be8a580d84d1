/*
 * Builds each tag view in code, not from a layout. initViewHolder creates a TextView sized in
 * pixels and colored by isOutlined, and onBindViewHolder only sets the track name. Because styling
 * happens at creation, every tag from one adapter has the same look.
 */
package com.zalviren.carbon.view.home.pages.events.session.adapter.tag.adapter;

import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.Track;
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter;
import com.drarerex.frame.provider.adapter.viewholder.BaseRecyclerViewHolder;
import com.drarerex.frame.provider.helper.ResourceHelper;

/**
 * A strip of track names, each as a small tag of the given text size with the given gap after it.
 */
public class TagAdapter extends BaseRecyclerAdapter<Track, TagAdapter.TagViewHolder> {

    private final float textSize;
    private final boolean isOutlined;
    /**
     * Used as the end margin after each tag and, halved, as its horizontal padding. For example,
     * 16 gives a 16 px gap and 8 px padding on each side; 15 gives 15 and 7, since the casts
     * truncate.
     */
    private final float margin;

    public TagAdapter(float textSize, boolean isOutlined, float margin) {
        this.textSize = textSize;
        this.isOutlined = isOutlined;
        this.margin = margin;
    }

    @Override
    protected TagViewHolder initViewHolder(ViewGroup parent, int viewType) {
        TextView textView = new TextView(parent.getContext());
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // WRAP_CONTENT in both directions makes each tag exactly as wide as its name.
        params.setMarginEnd((int) margin);
        textView.setLayoutParams(params);
        // COMPLEX_UNIT_PX takes textSize as raw pixels, not sp, so callers must pass a size that
        // is already scaled.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        int padding = (int) (margin / 2);
        textView.setPadding(padding, 0, padding, 0);
        // Outlined tags get primary-colored text on light grey; filled tags get white text on the
        // primary color.
        textView.setTextColor(ResourceHelper.getColor(isOutlined ? R.color.colorPrimary : R.color.white));
        textView.setBackgroundColor(ResourceHelper.getColor(isOutlined ? R.color.light_grey : R.color.colorPrimary));
        return new TagViewHolder(textView);
    }

    @Override
    public void onBindViewHolder(@NonNull TagViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(itemList.get(position).getName());
    }

    public static class TagViewHolder extends BaseRecyclerViewHolder {
        TagViewHolder(@NonNull TextView itemView) {
            super(itemView);
        }
    }
}
