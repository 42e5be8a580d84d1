package com.zalviren.carbon.view.base.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;

import com.zalviren.carbon.R;
import com.drarerex.frame.provider.adapter.viewholder.BaseRecyclerViewHolder;

/**
 * A list row with a name, an icon and an optional chevron at its end; its views are bound when
 * the constructor returns, so subclasses can use their own bindings right after super().
 */
public class CommonItemViewHolder extends BaseRecyclerViewHolder {

    @BindView(R.id.textName)
    public TextView textName;

    @Nullable
    @BindView(R.id.imageIcon)
    public ImageView imageIcon;

    @Nullable
    @BindView(R.id.imageChevronEnd)
    public ImageView imageChevronEnd;

    public CommonItemViewHolder(View itemView) {
        super(itemView);
    }
}
