package com.zalviren.carbon.view.home.pages.chatkit.message.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.chatkit.Message;
import com.zalviren.carbon.provider.helper.FirestoreHelper;
import com.zalviren.carbon.provider.helper.UserHelper;
import com.zalviren.carbon.model.entity.User;
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter;
import com.drarerex.frame.provider.adapter.viewholder.BaseRecyclerViewHolder;
import com.drarerex.frame.provider.widget.OnAsyncSetter;

/**
 * A message row: its sender and its text, or the attachment's name (image or video) and URL.
 */
public class MessageListAdapter extends BaseRecyclerAdapter<Message, MessageListAdapter.MessageViewHolder> {

    private final OnAsyncSetter<Message> longClickListener;

    /** Taps on a call message, which joins its call. */
    private OnAsyncSetter<Message> callClickListener;

    public MessageListAdapter(OnAsyncSetter<Message> longClickListener) {
        this.longClickListener = longClickListener;
    }

    @Override
    protected MessageViewHolder initViewHolder(ViewGroup parent, int viewType) {
        return new MessageViewHolder(inflateHolderView(parent, R.layout.item_message));
    }

    @Override
    public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
        Message message = itemList.get(position);
        User sender = UserHelper.getUser(message.getSenderId());
        holder.textSender.setText(sender != null ? sender.getFullName() : String.valueOf(message.getSenderId()));
        if (message.getImage() != null) {
            String kind = message.getType() == 5 ? holder.itemView.getContext().getString(R.string.message_video) : FirestoreHelper.getAttachmentImageText();
            holder.textBody.setText(kind + "\n" + message.getImage().getUrl());
        } else {
            holder.textBody.setText(message.getText());
        }
        if (message.getVideoChatId() > 0 && callClickListener != null) {
            holder.textBody.setOnClickListener(v -> callClickListener.onObjectResult(message));
        } else {
            holder.textBody.setOnClickListener(null);
            holder.textBody.setClickable(false);
        }
        holder.itemView.setOnLongClickListener(v -> {
            longClickListener.onObjectResult(message);
            return true;
        });
    }

    public void setCallClickListener(OnAsyncSetter<Message> callClickListener) {
        this.callClickListener = callClickListener;
    }

    public static class MessageViewHolder extends BaseRecyclerViewHolder {
        final TextView textSender;
        final TextView textBody;

        MessageViewHolder(View view) {
            super(view);
            textSender = view.findViewById(R.id.textMessageSender);
            textBody = view.findViewById(R.id.textMessageBody);
        }
    }
}
