package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.stfalcon.chatkit.view.ChatKitEditText;

/**
 * Stand-in for com.stfalcon.chatkit.messages.CountedMessageInput (ChatKit widgets, not served):
 * a message field with a character count and a send button. Send hands the text to the input
 * listener and clears the field when the listener accepts it. The field has the id the app's
 * compiled binding holds for it (5455).
 */
public class CountedMessageInput extends LinearLayout {

    /** Id of the text field, as the app's binding holds it. */
    public static final int INPUT_ID = 5455;

    /** Told of the text to send; true when it was taken. */
    public interface InputListener {
        boolean onSubmit(CharSequence input);
    }

    private final ChatKitEditText inputEditText;
    private final TextView counter;
    private InputListener inputListener;

    public CountedMessageInput(Context context) {
        this(context, null);
    }

    public CountedMessageInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inputEditText = new ChatKitEditText(context);
        inputEditText.setId(INPUT_ID);
        addView(inputEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        counter = new TextView(context);
        counter.setText("0");
        addView(counter, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ImageButton send = new ImageButton(context);
        send.setImageResource(android.R.drawable.ic_menu_send);
        send.setContentDescription("Send");
        send.setOnClickListener(v -> submit());
        addView(send, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                counter.setText(String.valueOf(s.length()));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public ChatKitEditText getInputEditText() {
        return inputEditText;
    }

    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }

    private void submit() {
        CharSequence text = inputEditText.getText();
        if (text.toString().trim().isEmpty() || inputListener == null) return;
        if (inputListener.onSubmit(text)) inputEditText.setText("");
    }
}
