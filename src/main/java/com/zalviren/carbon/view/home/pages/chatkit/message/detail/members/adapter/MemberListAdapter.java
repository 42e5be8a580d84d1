/*
 * Binds a conversation's members into recycler rows, each showing the user's full name and title
 * plus an add button. The constructor gives a copy of the list and the row click listener to the
 * base adapter and keeps a separate listener for the add button. Each bind decides again whether
 * the button shows.
 */
package com.zalviren.carbon.view.home.pages.chatkit.message.detail.members.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.AttendeeItem;
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter;
import com.drarerex.frame.provider.adapter.viewholder.BaseRecyclerViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * A conversation's members: name and title; the add button (connect) shows for those who are not
 * yet friends and have no pending request.
 */
public class MemberListAdapter extends BaseRecyclerAdapter<AttendeeItem, MemberListAdapter.MemberViewHolder> {

    /**
     * When null, the add button is hidden on every row.
     */
    private final ItemClickListener<AttendeeItem> addClickListener;

    public MemberListAdapter(String timezone, List<AttendeeItem> attendeeList, ItemClickListener<AttendeeItem> itemClickListener,
                             ItemClickListener<AttendeeItem> addClickListener) {
        // A null list stays null; otherwise the adapter works on its own ArrayList, so later
        // changes to the caller's list do not reach it.
        super(attendeeList == null ? null : new ArrayList<>(attendeeList), itemClickListener);
        this.addClickListener = addClickListener;
    }

    @Override
    protected MemberViewHolder initViewHolder(ViewGroup parent, int viewType) {
        return new MemberViewHolder(inflateHolderView(parent, R.layout.item_member));
    }

    @Override
    public void onBindViewHolder(@NonNull MemberViewHolder holder, int position) {
        AttendeeItem item = itemList.get(position);
        holder.textName.setText(item.getUser().getFullName());
        holder.textInfo.setText(item.getUser().getTitle());
        // Example: with a listener given, an attendee who is neither a friend nor pending gets the
        // button, while a pending one does not.
        boolean canAdd = addClickListener != null && !item.isFriend() && !item.isPending();
        holder.textAdd.setVisibility(canAdd ? View.VISIBLE : View.GONE);
        // Set on every bind so that a recycled holder's button acts on the item now shown, not on
        // the one it showed before.
        holder.textAdd.setOnClickListener(v -> addClickListener.onItemClicked(item));
    }

    public static class MemberViewHolder extends BaseRecyclerViewHolder {
        final TextView textName;
        final TextView textInfo;
        final TextView textAdd;

        MemberViewHolder(View view) {
            super(view);
            textName = view.findViewById(R.id.text_connection_name);
            textInfo = view.findViewById(R.id.text_connection_info);
            textAdd = view.findViewById(R.id.text_member_add);
        }
    }
}
