/*
 * Binds connections into rows that show the user's name and a title-and-company line. Taps go to
 * the base adapter's listener, and long presses go to a second listener kept here, attached again
 * on each bind.
 */
package com.zalviren.carbon.view.home.pages.connections.main.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.Connection;
import com.zalviren.carbon.model.entity.User;
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter;
import com.drarerex.frame.provider.adapter.viewholder.BaseRecyclerViewHolder;

/**
 * Connection rows: name, then title and company. A long press goes to longClickListener.
 */
public class ConnectionAdapter extends BaseRecyclerAdapter<Connection, ConnectionAdapter.ConnectionViewHolder> {

    /**
     * Called on every long press with no null check, so it must be supplied.
     */
    private final ItemClickListener<Connection> longClickListener;

    public ConnectionAdapter(ItemClickListener<Connection> itemClickListener, ItemClickListener<Connection> longClickListener) {
        super(itemClickListener);
        this.longClickListener = longClickListener;
    }

    @Override
    protected ConnectionViewHolder initViewHolder(ViewGroup parent, int viewType) {
        return new ConnectionViewHolder(inflateHolderView(parent, R.layout.item_connection));
    }

    @Override
    public void onBindViewHolder(@NonNull ConnectionViewHolder holder, int position) {
        Connection connection = itemList.get(position);
        User user = connection.getUser();
        // A connection without a user is shown as an empty row.
        holder.textName.setText(user == null ? "" : user.getFullName());
        // Missing parts become empty and the joined line is trimmed. A title of CTO with no
        // company gives "CTO "; after the trim that is "CTO". With neither part, " " becomes "".
        holder.textInfo.setText(user == null ? "" : String.format("%s %s", user.getTitle() == null ? "" : user.getTitle(),
                user.getCompany() == null ? "" : user.getCompany()).trim());
        // Set on every bind so that a recycled row reports its current connection. Returning true
        // consumes the long press.
        holder.itemView.setOnLongClickListener(v -> {
            longClickListener.onItemClicked(connection);
            return true;
        });
    }

    public static class ConnectionViewHolder extends BaseRecyclerViewHolder {
        final TextView textName;
        final TextView textInfo;

        ConnectionViewHolder(View view) {
            super(view);
            textName = view.findViewById(R.id.text_connection_name);
            textInfo = view.findViewById(R.id.text_connection_info);
        }
    }
}
