package com.zalviren.carbon.view.home.pages.events.customcomponentlist.adapter.premium;

import android.view.View;
import android.widget.TextView;

import butterknife.BindView;

import com.zalviren.carbon.R;
import com.zalviren.carbon.view.home.pages.events.customcomponentlist.adapter.CustomListItemViewHolder;

/**
 * The premium list row: the common row with the item's description under its info.
 */
public class PremiumCustomListViewHolder extends CustomListItemViewHolder {

    @BindView(R.id.textDescription)
    public TextView textDescription;

    public PremiumCustomListViewHolder(View itemView) {
        super(itemView);
    }
}
