/*
 * Binds social accounts to rows. initViewHolder inflates item_follow_us, and each holder finds its
 * two text views once. onBindViewHolder fills them from the base adapter's itemList and sets a
 * fresh click listener on every bind.
 */
package com.zalviren.carbon.view.home.pages.events.followus.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.SocialAccount;
import com.zalviren.carbon.provider.helper.AccountHelper;
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter;
import com.drarerex.frame.provider.adapter.viewholder.BaseRecyclerViewHolder;

/**
 * Rows of social accounts: the network's name and the account; a tap hands the account to the listener.
 */
public class FollowUsAdapter extends BaseRecyclerAdapter<SocialAccount, FollowUsAdapter.FollowUsViewHolder> {

    public FollowUsAdapter(ItemClickListener<SocialAccount> itemClickListener) {
        super(itemClickListener);
    }

    @Override
    protected FollowUsViewHolder initViewHolder(ViewGroup parent, int viewType) {
        return new FollowUsViewHolder(inflateHolderView(parent, R.layout.item_follow_us));
    }

    @Override
    public void onBindViewHolder(@NonNull FollowUsViewHolder holder, int position) {
        final SocialAccount account = itemList.get(position);
        // The network name comes from AccountHelper, looked up by the account's type id.
        holder.textName.setText(AccountHelper.getVisibleName(account.getTypeId()));
        holder.textDetail.setText(account.getDetail());
        // A recycled row gets a new listener on each bind, so a tap reports the account now bound
        // to it. The null check lets the adapter work when it was built without a listener.
        holder.itemView.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClicked(account);
            }
        });
    }

    /**
     * The views are looked up once when the holder is made, not on every bind.
     */
    static class FollowUsViewHolder extends BaseRecyclerViewHolder {
        final TextView textName;
        final TextView textDetail;

        FollowUsViewHolder(@NonNull View itemView) {
            super(itemView);
            textName = itemView.findViewById(R.id.textName);
            textDetail = itemView.findViewById(R.id.textDetail);
        }
    }
}
