/*
 * Binds events into rows that show only each event's name, using the item_event layout and a
 * holder that finds the name text once when it is made.
 */
package com.zalviren.carbon.view.home.pages.events.list.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.Event;
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter;
import com.drarerex.frame.provider.adapter.viewholder.BaseRecyclerViewHolder;

/**
 * Rows of events by name; the base adapter hands a tapped row's event to the item click listener.
 */
public class EventListAdapter extends BaseRecyclerAdapter<Event, EventListAdapter.EventViewHolder> {

    public EventListAdapter(ItemClickListener<Event> itemClickListener) {
        super(itemClickListener);
    }

    @Override
    protected EventViewHolder initViewHolder(ViewGroup parent, int viewType) {
        return new EventViewHolder(inflateHolderView(parent, R.layout.item_event));
    }

    @Override
    public void onBindViewHolder(@NonNull EventViewHolder holder, int position) {
        // The position indexes the base adapter's itemList, so it must be within the list the
        // adapter currently holds.
        holder.textName.setText(itemList.get(position).getName());
    }

    static class EventViewHolder extends BaseRecyclerViewHolder {
        final TextView textName;

        EventViewHolder(@NonNull View itemView) {
            super(itemView);
            textName = itemView.findViewById(R.id.textName);
        }
    }
}
