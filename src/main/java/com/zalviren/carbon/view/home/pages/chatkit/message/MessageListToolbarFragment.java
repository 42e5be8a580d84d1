/*
 * Shows one conversation and sends every user action to the injected presenter, which answers
 * through the view methods. onViewCreated builds the adapter with delete, call and meeting-answer
 * handlers. It then wires scroll paging, the text input, typing updates and the attach, detail,
 * report and video buttons, and starts loading with the conversation id and the optional time
 * floor from the arguments. The presenter's setConversation fills the title and, in proposal mode,
 * opens the meeting form once. fillMessageList swaps the rows and keeps the list at the bottom
 * only if it was already there.
 */
package com.zalviren.carbon.view.home.pages.chatkit.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.chatkit.Conversation;
import com.zalviren.carbon.model.chatkit.Message;
import com.zalviren.carbon.view.home.pages.chatkit.conversation.ConversationListToolbarFragment;
import com.zalviren.carbon.view.home.pages.chatkit.message.adapter.MessageListAdapter;
import com.zalviren.carbon.view.videochat.VideoChatNestActivity;
import com.zalviren.carbon.view.home.pages.chatkit.message.detail.ConversationDetailToolbarFragment;
import com.drarerex.frame.provider.builder.AlertDialogBuilder;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragment;
import com.stfalcon.chatkit.messages.CountedMessageInput;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import javax.inject.Inject;

/**
 * A conversation's messages, oldest first, with the input to send a text, an image or a video.
 * Opening it marks the conversation read; typing is shown to the others. A long press on a
 * message offers to delete it.
 */
public class MessageListToolbarFragment extends BaseToolbarFragment<MessageListView, MessageListPresenter> implements MessageListView {

    /**
     * Argument keys written by Builder and read back through requireArguments().
     */
    private static final String ARG_CONVERSATION_ID = "conversation_id";
    private static final String ARG_IS_FROM_VIDEO_CHAT = "is_from_video_chat";
    private static final String ARG_MIN_CREATED_AT = "min_created_at";
    private static final String ARG_FOR_MEETING = "for_meeting";
    /**
     * Request codes tell onActivityResult which picker answered; only REQUEST_VIDEO is told apart
     * there.
     */
    private static final int REQUEST_IMAGE = 701;
    private static final int REQUEST_VIDEO = 702;

    /**
     * Filled by the inject call in initDagger, and initPresenter hands this same instance to the
     * base class, so it is null until injection has run.
     */
    @Inject
    protected MessageListPresenter presenter;

    private MessageListAdapter messageListAdapter;
    private LinearLayoutManager layoutManager;
    /**
     * Null until the presenter calls setConversation; openDetail does nothing while it is null.
     */
    private Conversation conversation;
    /**
     * Keeps the meeting form from opening again when setConversation is called more than once on
     * this instance.
     */
    private boolean meetingOfferShown;

    @Override
    protected void initDagger() {
        super.initDagger();
        ConversationListToolbarFragment.getChatSubComponent().inject(this);
    }

    @Override
    protected int initLayoutId() {
        return R.layout.fragment_message_list;
    }

    @Override
    protected MessageListPresenter initPresenter() {
        return presenter;
    }

    @Override
    protected MessageListView initBaseView() {
        return this;
    }

    @Override
    protected int initNavigationIconRes() {
        return R.drawable.ic_arrow_back;
    }

    @Override
    public void onNavigationClick() {
        removeSelf();
    }

    private String getConversationId() {
        return requireArguments().getString(ARG_CONVERSATION_ID);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A long press opens a confirmation dialog, and the message is deleted only when its
        // positive button is pressed.
        messageListAdapter = new MessageListAdapter(message -> getDialogManager().showDialog(new AlertDialogBuilder()
                .message(R.string.message_delete_question)
                .positiveText(R.string.message_delete)
                .clickListener((dialog, which) -> {
                    if (which == android.content.DialogInterface.BUTTON_POSITIVE) {
                        presenter.deleteMessage(message);
                    }
                })));
        // Tapping a call message opens the one-on-one video chat for that message's video chat id,
        // within this conversation.
        messageListAdapter.setCallClickListener(message -> new VideoChatNestActivity.Builder().videoChatType("oneOnOne")
                .videoChatId(message.getVideoChatId()).conversationId(getConversationId()).start(requireActivity()));
        // Meeting answers go straight to the presenter with the message and the MeetingHelper
        // answer code.
        messageListAdapter.setMeetingAnswerListener(presenter::answerMeeting);
        layoutManager = new LinearLayoutManager(getContext());
        RecyclerView recyclerView = view.findViewById(R.id.recyclerMessages);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(messageListAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // scrolled up to the oldest message shown: the page before it
                if (dy < 0 && layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                    // dy is negative while scrolling toward older messages, and every such scroll
                    // event at position 0 calls loadMore, so one gesture can call it several
                    // times.
                    presenter.loadMore();
                }
            }
        });

        CountedMessageInput messageInput = view.findViewById(R.id.messageInputConversation);
        // The presenter gets the typed text as a String.
        messageInput.setInputListener(input -> presenter.sendText(input.toString()));
        messageInput.getInputEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every edit, so the presenter hears true on each keystroke and false
                // once the field is empty.
                presenter.updateTypingStatus(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Both pickers share pick(): the MIME type filters what the chooser offers, and the
        // request code marks which kind came back.
        view.findViewById(R.id.btnAttachImage).setOnClickListener(v -> pick("image/*", REQUEST_IMAGE));
        view.findViewById(R.id.btnAttachVideo).setOnClickListener(v -> pick("video/*", REQUEST_VIDEO));
        view.findViewById(R.id.btnConversationDetail).setOnClickListener(v -> openDetail());
        view.findViewById(R.id.btnConversationReport).setOnClickListener(v -> presenter.reportConversation());
        view.findViewById(R.id.btnVideoCall).setOnClickListener(v -> presenter.requestVideoChat());

        // minCreatedAt is 0 when the Builder did not set it.
        presenter.executeMessageList(getConversationId(), requireArguments().getLong(ARG_MIN_CREATED_AT, 0L));
    }

    private void pick(String mimeType, int requestCode) {
        // CATEGORY_OPENABLE limits the results to content the app can open as a stream.
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType(mimeType).addCategory(Intent.CATEGORY_OPENABLE), requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and results without a URI send nothing.
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            // Video picks are sent with type 5, the value MessageListAdapter checks to label a row
            // as video; every other request code is sent as 2.
            presenter.sendAttachment(data.getData(), requestCode == REQUEST_VIDEO ? 5 : 2);
        }
    }

    private void openDetail() {
        if (conversation != null) {
            addFragment(R.id.frameMessageOuter, new ConversationDetailToolbarFragment.Builder()
                    .conversationId(conversation.getId())
                    .build());
        }
    }

    @Override
    public void setConversation(Conversation conversation, String conversationName) {
        this.conversation = conversation;
        setToolbarTitle(conversationName);
        // the proposal mode (a connection's "Request meeting") asks for the meeting once
        if (requireArguments().getBoolean(ARG_FOR_MEETING) && !meetingOfferShown) {
            // Set before the dialog shows, so a second setConversation while the form is open
            // cannot stack another one.
            meetingOfferShown = true;
            showMeetingOffer();
        }
    }

    /** The meeting's name, start (in its time zone), duration in minutes, location and time zone. */
    private void showMeetingOffer() {
        View form = getLayoutInflater().inflate(R.layout.dialog_meeting_offer, null);
        ((EditText) form.findViewById(R.id.edit_meeting_timezone)).setText(TimeZone.getDefault().getID());
        // Cancel only dismisses; the positive button hands the same form view to offerMeeting,
        // which reads its fields.
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.meeting_offer_title)
                .setView(form)
                .setPositiveButton(R.string.meeting_offer_send, (dialog, which) -> offerMeeting(form))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Reads and checks the form; any bad field ends in one snackbar error, and then no proposal is
     * sent.
     */
    private void offerMeeting(View form) {
        String timezone = text(form, R.id.edit_meeting_timezone);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        // TimeZone.getTimeZone falls back to GMT for an ID it does not know; otherwise the start
        // is read in the zone the user typed.
        format.setTimeZone(TimeZone.getTimeZone(timezone));
        // Non-lenient parsing rejects out-of-range fields such as month 13 or minute 75 instead of
        // rolling them into the next unit.
        format.setLenient(false);
        try {
            // Detects that fallback: an unknown ID such as Mars/Base resolves to GMT, the two IDs
            // differ, and the form is rejected; typing GMT itself passes.
            if (format.getTimeZone().getID().equals("GMT") && !timezone.equals("GMT")) throw new ParseException(timezone, 0);
            String name = text(form, R.id.edit_meeting_name);
            // The start is sent in seconds, the parsed milliseconds divided by 1000, so 1500 ms
            // becomes 1.
            long startTime = format.parse(text(form, R.id.edit_meeting_start)).getTime() / 1000;
            // An empty or non-numeric duration throws NumberFormatException, which is caught
            // below.
            long duration = Long.parseLong(text(form, R.id.edit_meeting_duration));
            // ParseException is reused here so that a blank name, or a zero or negative duration,
            // lands in the same error path; the location may be empty.
            if (name.isEmpty() || duration <= 0) throw new ParseException(name, 0);
            presenter.proposeMeeting(name, startTime, duration, text(form, R.id.edit_meeting_location), timezone);
        } catch (ParseException | NumberFormatException e) {
            showSnackbarError(R.string.meeting_offer_invalid);
        }
    }

    private static String text(View form, int id) {
        // Values are trimmed, so a name of only spaces counts as empty.
        return ((EditText) form.findViewById(id)).getText().toString().trim();
    }

    @Override
    public void fillMessageList(ArrayList<Message> messageList) {
        // Measured before the swap. With 20 rows and row 19 visible, 19 >= 19, so the list follows
        // new messages to the end. With row 12 last visible it stays put, which keeps the place
        // when older pages load. An empty list gives -1 >= -1, so the first fill scrolls to the
        // end.
        boolean atBottom = layoutManager.findLastVisibleItemPosition() >= messageListAdapter.getItemCount() - 1;
        messageListAdapter.swapItems(messageList);
        // The empty check avoids scrolling to position -1.
        if (atBottom && !messageList.isEmpty()) {
            layoutManager.scrollToPosition(messageList.size() - 1);
        }
    }

    @Override
    public void showTyping(boolean isTyping) {
        // Looks the label up in the root view on each call; requireView throws if the view no
        // longer exists.
        requireView().findViewById(R.id.textTyping).setVisibility(isTyping ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showReported() {
        showInfoDialog(R.string.conversation_reported);
    }

    /**
     * Collects arguments in its own Bundle and merges them into the fragment's arguments in build.
     */
    public static class Builder extends CoreBuilder<Builder, MessageListToolbarFragment> {
        private final Bundle arguments = new Bundle();

        public Builder conversationId(String conversationId) {
            arguments.putString(ARG_CONVERSATION_ID, conversationId);
            return this;
        }

        /** Opens the conversation in proposal mode: it asks for a meeting to offer. */
        public Builder isForMeeting(boolean isForMeeting) {
            arguments.putBoolean(ARG_FOR_MEETING, isForMeeting);
            return this;
        }

        public Builder isFromVideoChat(boolean isFromVideoChat) {
            arguments.putBoolean(ARG_IS_FROM_VIDEO_CHAT, isFromVideoChat);
            return this;
        }

        /** Only messages created after this time show. */
        public Builder minCreatedAt(long minCreatedAt) {
            arguments.putLong(ARG_MIN_CREATED_AT, minCreatedAt);
            return this;
        }

        @Override
        protected Class<MessageListToolbarFragment> initClass() {
            return MessageListToolbarFragment.class;
        }

        @Override
        public MessageListToolbarFragment build() {
            MessageListToolbarFragment fragment = super.build();
            // putAll copies every key set on this Builder; keys already in the arguments stay
            // unless a key here has the same name.
            fragment.requireArguments().putAll(arguments);
            return fragment;
        }
    }
}
