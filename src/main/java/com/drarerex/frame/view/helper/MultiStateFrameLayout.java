/*
 * Builds one state view in code and keeps it as the last child, in front of the content added from
 * XML. setViewState stores the state, then sets which parts of the state view show and whether the
 * other children stay visible. The show methods, except showContent, set their text or icon before
 * calling setViewState; showError writes its text first, since setViewState only writes text for
 * the no-data state. The retry button forwards clicks to the listener set by setOnRetryListener.
 */
package com.drarerex.frame.view.helper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.drarerex.frame.R;

/**
 * Shows its content or, in front of it, one of the states: loading (content hidden), loading
 * more (content stays visible under a spinner), no data (icon and text) and error (text and a
 * retry button that calls the retry listener).
 */
public class MultiStateFrameLayout extends FrameLayout {

    /**
     * Values for setViewState; any other value shows an empty overlay, with neither spinner, text
     * nor button, over hidden content.
     */
    public static final int STATE_CONTENT = 0;
    public static final int STATE_LOAD = 1;
    public static final int STATE_LOAD_MORE = 2;
    public static final int STATE_NO_DATA = 3;
    public static final int STATE_ERROR = 4;

    private LinearLayout stateView;
    private ProgressBar progressBar;
    private TextView messageView;
    private Button retryButton;
    /**
     * Starts in the content state, matching the state view being hidden in init.
     */
    private int viewState = STATE_CONTENT;
    private boolean backgroundClickable;
    @DrawableRes
    private int noDataIcon = -1;
    /**
     * Null falls back to the frame_no_data string.
     */
    private String noDataText;
    private Runnable onRetryListener;

    public MultiStateFrameLayout(Context context) {
        super(context);
        init(context);
    }

    public MultiStateFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MultiStateFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Runs in every constructor before XML children are added, so the state view is child 0 at
     * first.
     */
    private void init(Context context) {
        stateView = new LinearLayout(context);
        stateView.setOrientation(LinearLayout.VERTICAL);
        stateView.setGravity(Gravity.CENTER);
        progressBar = new ProgressBar(context);
        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        retryButton = new Button(context);
        retryButton.setText(R.string.frame_retry);
        retryButton.setOnClickListener(v -> {
            if (onRetryListener != null) {
                onRetryListener.run();
            }
        });
        stateView.addView(progressBar);
        stateView.addView(messageView);
        stateView.addView(retryButton);
        stateView.setVisibility(GONE);
        // Goes to super directly, bypassing the index shift of the addView override.
        super.addView(stateView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Keeps the state view in front of the children added from XML. */
    @Override
    public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
        // Inserts before the last child, the state view. Example: with only the state view, -1
        // becomes 0 and the child goes in front of it; with two children, -1 becomes 1. An
        // explicit index passes unchanged.
        super.addView(child, index < 0 ? getChildCount() - 1 : index, params);
    }

    public int getViewState() {
        return viewState;
    }

    public void setViewState(int viewState) {
        this.viewState = viewState;
        final boolean overlay = viewState != STATE_CONTENT;
        stateView.setVisibility(overlay ? VISIBLE : GONE);
        // Moves the state view to the end of the child list, so it draws on top even after a child
        // was added behind it at an explicit index.
        stateView.bringToFront();
        // Example for STATE_ERROR: the overlay shows, the spinner is gone, the retry button and
        // message show, and the content is invisible.
        progressBar.setVisibility(viewState == STATE_LOAD || viewState == STATE_LOAD_MORE ? VISIBLE : GONE);
        retryButton.setVisibility(viewState == STATE_ERROR ? VISIBLE : GONE);
        messageView.setVisibility(viewState == STATE_NO_DATA || viewState == STATE_ERROR ? VISIBLE : GONE);
        if (viewState == STATE_NO_DATA) {
            // Text is only written for the no-data state; for the error state it was written by
            // showError, so calling setViewState with STATE_ERROR directly keeps the last text.
            messageView.setText(noDataText != null ? noDataText : getContext().getString(R.string.frame_no_data));
            // Draws the icon above the text.
            messageView.setCompoundDrawablesWithIntrinsicBounds(0, noDataIcon > 0 ? noDataIcon : 0, 0, 0);
        } else {
            // Removes a no-data icon so that the error message shows without it.
            messageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        if (viewState == STATE_LOAD_MORE) {
            // Loading more makes the overlay clickable, so it takes taps instead of the content
            // still visible under it.
            setBackgroundClickable(false);
        }
        // The content shows under the overlay only while more is loading.
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child != stateView) {
                // INVISIBLE, not GONE, keeps the content's size and position while the overlay
                // shows.
                child.setVisibility(viewState == STATE_CONTENT || viewState == STATE_LOAD_MORE ? VISIBLE : INVISIBLE);
            }
        }
    }

    public void showContent() {
        setViewState(STATE_CONTENT);
    }

    public void showLoading() {
        setViewState(STATE_LOAD);
    }

    public void showLoadingMore() {
        setViewState(STATE_LOAD_MORE);
    }

    public void showNoData(String text) {
        // A null text keeps the last no-data text instead of clearing it.
        if (text != null) {
            noDataText = text;
        }
        setViewState(STATE_NO_DATA);
    }

    public void showError(String errorMessage) {
        // A null message falls back to the frame_error string.
        messageView.setText(errorMessage != null ? errorMessage : getContext().getString(R.string.frame_error));
        setViewState(STATE_ERROR);
    }

    public void setOnRetryListener(Runnable onRetryListener) {
        this.onRetryListener = onRetryListener;
    }

    /** Whether touches pass through the state view to the content behind it. */
    public void setBackgroundClickable(boolean backgroundClickable) {
        this.backgroundClickable = backgroundClickable;
        // Inverted: a clickable state view takes touches itself and does not pass them on.
        stateView.setClickable(!backgroundClickable);
    }

    public void setProgressBarColorResId(@ColorRes int colorResId) {
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), colorResId)));
    }

    /** The icon above the no-data text; -1 shows none. */
    public void setNoDataIcon(@DrawableRes int noDataIcon) {
        // Takes effect on the next no-data state; any value of 0 or less shows no icon.
        this.noDataIcon = noDataIcon;
    }

    public void setNoDataText(String noDataText) {
        this.noDataText = noDataText;
    }
}
