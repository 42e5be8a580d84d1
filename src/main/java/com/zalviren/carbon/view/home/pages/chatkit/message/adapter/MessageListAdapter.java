/*
 * Binds Message rows for the conversation screen, using the long-press, call-tap and
 * meeting-answer handlers supplied by the fragment. Each bind sets the meeting buttons first, then
 * the sender name, then one body text chosen in this order: attachment, meeting, plain text.
 * Because holders are recycled, every bind resets click listeners and visibility instead of
 * setting them only for matching rows.
 */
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
import com.zalviren.carbon.model.entity.Meeting;
import com.zalviren.carbon.provider.helper.MeetingHelper;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.drarerex.frame.provider.utils.DateHelper;
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter;
import com.drarerex.frame.provider.adapter.viewholder.BaseRecyclerViewHolder;
import com.drarerex.frame.provider.widget.OnAsyncSetter;

/**
 * A message row: its sender and its text, or the attachment's name (image or video) and URL, or a
 * meeting with the answers still open to the user.
 */
public class MessageListAdapter extends BaseRecyclerAdapter<Message, MessageListAdapter.MessageViewHolder> {

    /**
     * Required at construction; each row's long press goes here, and the press is consumed.
     */
    private final OnAsyncSetter<Message> longClickListener;
    /**
     * Null until set; while it is null, bindMeetingActions hides all meeting buttons.
     */
    private MeetingAnswerListener meetingAnswerListener;

    /** Taps on a call message, which joins its call. */
    private OnAsyncSetter<Message> callClickListener;

    public MessageListAdapter(OnAsyncSetter<Message> longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void setMeetingAnswerListener(MeetingAnswerListener meetingAnswerListener) {
        this.meetingAnswerListener = meetingAnswerListener;
    }

    @Override
    protected MessageViewHolder initViewHolder(ViewGroup parent, int viewType) {
        return new MessageViewHolder(inflateHolderView(parent, R.layout.item_message));
    }

    @Override
    public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
        Message message = itemList.get(position);
        User sender = UserHelper.getUser(message.getSenderId());
        Meeting meeting = message.getMeeting();
        bindMeetingActions(holder, message, meeting);
        // Falls back to the sender id as text when UserHelper has no user for it.
        holder.textSender.setText(sender != null ? sender.getFullName() : String.valueOf(message.getSenderId()));
        // An attachment wins over a meeting, so a message with both shows the attachment's label
        // and URL.
        if (message.getImage() != null) {
            // Type 5 is labelled as video; any other type uses the image attachment text.
            String kind = message.getType() == 5 ? holder.itemView.getContext().getString(R.string.message_video) : FirestoreHelper.getAttachmentImageText();
            holder.textBody.setText(kind + "\n" + message.getImage().getUrl());
        } else if (meeting != null) {
            // The start is formatted in the meeting's own time zone, so a meeting set at 09:00 in
            // Asia/Tokyo shows 9:00 AM whatever the device zone is; a null location becomes empty
            // text.
            holder.textBody.setText(holder.itemView.getContext().getString(R.string.meeting_message, meeting.getName(),
                    DateHelper.formatInZone(meeting.getStartTime(), "EEE, MMM d h:mm aaa", meeting.getTimezone()),
                    meeting.getDuration(), meeting.getLocation() != null ? meeting.getLocation() : ""));
        } else {
            holder.textBody.setText(message.getText());
        }
        // Only call messages, those with a positive video chat id, are tappable, and only once a
        // call listener is set.
        if (message.getVideoChatId() > 0 && callClickListener != null) {
            holder.textBody.setOnClickListener(v -> callClickListener.onObjectResult(message));
        } else {
            // Both are cleared because a recycled holder may still carry the listener and
            // clickability of an earlier call row.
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

    /**
     * An open meeting offer: the one asked accepts or declines it, the one who asked cancels it.
     */
    private void bindMeetingActions(MessageViewHolder holder, Message message, Meeting meeting) {
        // An offer is open while it is unanswered and a listener exists.
        boolean open = meeting != null && !meeting.isResponded() && meetingAnswerListener != null;
        // Example: source id 7 with current user 7 gives mine, so only Cancel shows; current user
        // 9 gives Accept and Decline.
        boolean mine = open && meeting.getSourceId() == SessionManager.getCurrentUser().getId();
        holder.layoutMeetingActions.setVisibility(open ? View.VISIBLE : View.GONE);
        holder.btnMeetingAccept.setVisibility(open && !mine ? View.VISIBLE : View.GONE);
        holder.btnMeetingDecline.setVisibility(open && !mine ? View.VISIBLE : View.GONE);
        holder.btnMeetingCancel.setVisibility(mine ? View.VISIBLE : View.GONE);
        // Listeners are set even when the buttons are hidden; hidden buttons are GONE and cannot
        // be tapped.
        holder.btnMeetingAccept.setOnClickListener(v -> meetingAnswerListener.onAnswer(message, MeetingHelper.ANSWER_ACCEPT));
        holder.btnMeetingDecline.setOnClickListener(v -> meetingAnswerListener.onAnswer(message, MeetingHelper.ANSWER_DECLINE));
        holder.btnMeetingCancel.setOnClickListener(v -> meetingAnswerListener.onAnswer(message, MeetingHelper.ANSWER_CANCEL));
    }

    /** Told which answer (MeetingHelper.ANSWER_*) the user gave a meeting message. */
    public interface MeetingAnswerListener {
        void onAnswer(Message message, int answer);
    }

    /**
     * Finds the row's views once per holder, so every bind reuses them.
     */
    public static class MessageViewHolder extends BaseRecyclerViewHolder {
        final TextView textSender;
        final TextView textBody;
        final View layoutMeetingActions;
        final View btnMeetingAccept;
        final View btnMeetingDecline;
        final View btnMeetingCancel;

        MessageViewHolder(View view) {
            super(view);
            textSender = view.findViewById(R.id.textMessageSender);
            textBody = view.findViewById(R.id.textMessageBody);
            layoutMeetingActions = view.findViewById(R.id.layoutMeetingActions);
            btnMeetingAccept = view.findViewById(R.id.btnMeetingAccept);
            btnMeetingDecline = view.findViewById(R.id.btnMeetingDecline);
            btnMeetingCancel = view.findViewById(R.id.btnMeetingCancel);
        }
    }
}
