/*
 * Draws a full-width popup at the top of the anchor view; a real load gets a determinate bar plus
 * a done/total text, any other load an indeterminate bar.
 */
package com.zalviren.carbon.view.home.pages.events.landing;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.EventProgress;
import com.drarerex.frame.provider.widget.OnAsyncSetter;

/**
 * Shows the progress of an event load over the landing page; real loads show the done/total count.
 */
public class EventLoadingPopupWindow extends PopupWindow {

    private final ProgressBar progressBar;
    private final TextView textProgress;
    private final boolean isReal;
    private final View anchor;

    public EventLoadingPopupWindow(View anchor, boolean isReal) {
        super(LayoutInflater.from(anchor.getContext()).inflate(R.layout.popup_event_loading, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.anchor = anchor;
        this.isReal = isReal;
        progressBar = getContentView().findViewById(R.id.progress_event_loading);
        textProgress = getContentView().findViewById(R.id.text_event_loading);
        progressBar.setIndeterminate(!isReal);
    }

    public boolean isReal() {
        return isReal;
    }

    public void show() {
        // showAtLocation needs the anchor's window token, so showing before the anchor is attached
        // is skipped rather than attempted; an already shown popup is not shown again.
        if (!isShowing() && anchor.getWindowToken() != null) {
            showAtLocation(anchor, Gravity.TOP, 0, 0);
        }
    }

    public OnAsyncSetter<EventProgress> getOnAsyncSetter() {
        // Each update is posted to the anchor's thread, so the setter may be fed from a worker
        // thread while the views change on the UI thread.
        return progress -> anchor.post(() -> {
            if (progress.getTotal() > 0) {
                show();
                progressBar.setMax(progress.getTotal());
                progressBar.setProgress(progress.getDone());
                if (isReal) {
                    textProgress.setText(textProgress.getContext().getString(R.string.event_loading_progress, progress.getDone(), progress.getTotal()));
                }
            }
            // Runs even when total is 0: a progress of 0 of 0 never shows the popup and dismisses
            // any open one, and 5 of 5 draws the full bar, then dismisses it.
            if (progress.getDone() >= progress.getTotal()) {
                dismiss();
            }
        });
    }
}
