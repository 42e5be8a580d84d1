/*
 * Binds each Conversation to an item_conversation row that shows its name and unread count. Taps
 * go through the listener handed to the base adapter, and long presses go to a separate listener
 * given the row's conversation.
 */
package com.zalviren.carbon.view.home.pages.chatkit.conversation.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.chatkit.Conversation;
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter;
import com.drarerex.frame.provider.adapter.viewholder.BaseRecyclerViewHolder;
import com.drarerex.frame.provider.widget.OnAsyncSetter;

/**
 * A conversation row: its name and, when there are any, its unread messages' count.
 */
public class ConversationListAdapter extends BaseRecyclerAdapter<Conversation, ConversationListAdapter.ConversationViewHolder> {

    /**
     * Called with the row's conversation on a long press.
     */
    private final OnAsyncSetter<Conversation> longClickListener;

    public ConversationListAdapter(ItemClickListener<Conversation> itemClickListener, OnAsyncSetter<Conversation> longClickListener) {
        super(itemClickListener);
        this.longClickListener = longClickListener;
    }

    @Override
    protected ConversationViewHolder initViewHolder(ViewGroup parent, int viewType) {
        return new ConversationViewHolder(inflateHolderView(parent, R.layout.item_conversation));
    }

    @Override
    public void onBindViewHolder(@NonNull ConversationViewHolder holder, int position) {
        Conversation conversation = itemList.get(position);
        holder.textName.setText(conversation.getName());
        // The count is always set but hidden at zero, so a recycled row that showed a count cannot
        // keep a stale one. Example: 3 shows "3" and 0 hides the badge.
        holder.textUnread.setText(String.valueOf(conversation.getUnreadCount()));
        holder.textUnread.setVisibility(conversation.getUnreadCount() > 0 ? View.VISIBLE : View.GONE);
        // Set on every bind so that a recycled row reports its current conversation; returning
        // true consumes the press, so no tap follows it.
        holder.itemView.setOnLongClickListener(v -> {
            longClickListener.onObjectResult(conversation);
            return true;
        });
    }

    public static class ConversationViewHolder extends BaseRecyclerViewHolder {
        final TextView textName;
        final TextView textUnread;

        ConversationViewHolder(View view) {
            super(view);
            textName = view.findViewById(R.id.textConversationName);
            textUnread = view.findViewById(R.id.textConversationUnread);
        }
    }
}
