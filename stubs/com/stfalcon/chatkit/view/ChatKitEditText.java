package com.stfalcon.chatkit.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * Stand-in for com.stfalcon.chatkit.view.ChatKitEditText (ChatKit widgets, not served): the text
 * field of the message input; it tells a listener of each touch before handling it.
 */
@SuppressLint("AppCompatCustomView")
public class ChatKitEditText extends EditText {

    /** Told of each touch on the field. */
    public interface UserTouchListener {
        void onUserTouch(MotionEvent event);
    }

    private UserTouchListener userTouchListener;

    public ChatKitEditText(Context context) {
        super(context);
    }

    public ChatKitEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatKitEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setUserTouchListener(UserTouchListener listener) {
        this.userTouchListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (userTouchListener != null) userTouchListener.onUserTouch(event);
        return super.onTouchEvent(event);
    }
}
