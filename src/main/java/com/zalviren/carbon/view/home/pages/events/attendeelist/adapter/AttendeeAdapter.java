/*
 * Binds attendee rows and header rows through one view-holder type and picks the layout from each
 * row's list item type. Header rows show only an uppercased label, while attendee rows show name,
 * job line and badges and report taps.
 */
package com.zalviren.carbon.view.home.pages.events.attendeelist.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.Attendee;
import com.zalviren.carbon.model.entity.Badge;
import com.zalviren.carbon.model.entity.User;
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter;
import com.drarerex.frame.provider.adapter.viewholder.BaseRecyclerViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Attendee rows (list item type 2: name, title and company, badges) under header rows (type 1:
 * the "me" or initial-letter text that AttendeeHelper puts in the header's user).
 */
public class AttendeeAdapter extends BaseRecyclerAdapter<Attendee, AttendeeAdapter.AttendeeViewHolder> {

    public AttendeeAdapter(String timezone, List<Attendee> attendeeList, ItemClickListener<Attendee> itemClickListener) {
        // The given list is copied, or an empty one is used for null, so later changes to the
        // caller's list do not reach the adapter.
        super(attendeeList == null ? new ArrayList<>() : new ArrayList<>(attendeeList), itemClickListener);
    }

    @Override
    public int getItemViewType(int position) {
        return itemList.get(position).getListItemType();
    }

    @Override
    protected AttendeeViewHolder initViewHolder(ViewGroup parent, int viewType) {
        // Type 1 gets the header layout; every other type gets the attendee layout.
        return new AttendeeViewHolder(inflateHolderView(parent, viewType == 1 ? R.layout.item_attendee_header : R.layout.item_attendee));
    }

    @Override
    public void onBindViewHolder(@NonNull AttendeeViewHolder holder, int position) {
        Attendee attendee = itemList.get(position);
        User user = attendee.getUser();
        if (attendee.getListItemType() == 1) {
            // Header rows stop here: they set only the name view and get no click listener.
            holder.textName.setText(user.getFirstName().toUpperCase());
            return;
        }
        holder.textName.setText(user.getFullName());
        // A missing title or company becomes empty and the result is trimmed, so a null title with
        // company "X" shows "X" rather than " X".
        holder.textInfo.setText(String.format("%s %s", user.getTitle() == null ? "" : user.getTitle(),
                user.getCompany() == null ? "" : user.getCompany()).trim());
        List<String> badgeNames = new ArrayList<>();
        for (Badge badge : attendee.getBadges()) badgeNames.add(badge.getName());
        holder.textBadges.setText(TextUtils.join(", ", badgeNames));
        // The badge line is hidden when the attendee has no badges, so the row takes no space for
        // it.
        holder.textBadges.setVisibility(badgeNames.isEmpty() ? View.GONE : View.VISIBLE);
        holder.itemView.setOnClickListener(v -> itemClickListener.onItemClicked(attendee));
    }

    public static class AttendeeViewHolder extends BaseRecyclerViewHolder {
        final TextView textName;
        final TextView textInfo;
        final TextView textBadges;

        AttendeeViewHolder(View view) {
            super(view);
            textName = view.findViewById(R.id.text_attendee_name);
            textInfo = view.findViewById(R.id.text_attendee_info);
            textBadges = view.findViewById(R.id.text_attendee_badges);
        }
    }
}
