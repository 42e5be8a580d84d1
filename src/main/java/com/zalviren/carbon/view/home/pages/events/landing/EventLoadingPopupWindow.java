package com.zalviren.carbon.view.home.pages.events.landing;

import android.content.Context;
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

    public EventLoadingPopupWindow(Context context, boolean isReal) {
        super(LayoutInflater.from(context).inflate(R.layout.popup_event_loading, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.isReal = isReal;
        progressBar = getContentView().findViewById(R.id.progress_event_loading);
        textProgress = getContentView().findViewById(R.id.text_event_loading);
        progressBar.setIndeterminate(!isReal);
    }

    public void show(View anchor) {
        if (!isShowing() && anchor.getWindowToken() != null) {
            showAtLocation(anchor, Gravity.TOP, 0, 0);
        }
    }

    public OnAsyncSetter<EventProgress> getOnAsyncSetter() {
        return progress -> getContentView().post(() -> {
            if (progress.getTotal() > 0) {
                progressBar.setMax(progress.getTotal());
                progressBar.setProgress(progress.getDone());
                if (isReal) {
                    textProgress.setText(textProgress.getContext().getString(R.string.event_loading_progress, progress.getDone(), progress.getTotal()));
                }
            }
            if (progress.getDone() >= progress.getTotal()) {
                dismiss();
            }
        });
    }
}
