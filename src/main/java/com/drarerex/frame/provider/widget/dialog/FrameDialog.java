/*
 * Builds a progress dialog whose whole content is a frame layout with one spinner centred in it.
 * It cannot be cancelled, so neither the back key nor a touch outside closes it, and the code that
 * shows it must dismiss it.
 */
package com.drarerex.frame.provider.widget.dialog;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatDialog;

/**
 * A dialog that shows a progress spinner and cannot be cancelled by the user.
 */
public class FrameDialog extends AppCompatDialog {

    public FrameDialog(Context context) {
        super(context);
        final FrameLayout frameLayout = new FrameLayout(context);
        final ProgressBar progressBar = new ProgressBar(context);
        frameLayout.addView(progressBar, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(frameLayout);
        setCancelable(false);
    }
}
